/*
 * Shows a list of shelf entries as a RecyclerView grid, where each entry is a DownloadDTO,
 * SerialSplitDTO, SeriesDTO or PendingDTO page marker. bindItem checks the entry's type and calls
 * the matching draw helpers for the checkbox, download or expiry badge, "new" ribbon, file-type
 * label, I-Book label, bottom info bar and cover image. The state shared by all rows is
 * bookShelfActivity.listPageInfo.state, which decides whether a tap opens an entry, toggles its
 * isChecked flag or changes page, and whether long-press menus and checkboxes appear. Taps go
 * through onListItemClick. A long-press builds a menu dialog from resource arrays and hands the
 * chosen label to bookListFragment.openDialogBookLongClick. Preference and MyLibraryManager are
 * read from BookPlayer.instance once, when the adapter is built.
 */
package com.melveto.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.RelativeLayout
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.BookGridRowBinding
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
import java.util.ArrayList
import java.util.HashMap

/**
 * 내 책장 List 화면  GridImage  Adapter
 *
 */


internal class BookGridAdapter(private val bookList:ArrayList<ListItem>,  val bookListFragment: BookListFragment, val bookShelfActivity: BookShelfActivity): RecyclerView.Adapter<BookGridAdapter.BookGridViewHolder>(){

    /**
     * Read once in init. Its isReadBookYn decides whether the last-read marker may appear on any
     * row.
     */
    private val pref: Preference
    /**
     * Used to look up the series row behind a one-volume series, and the library and lend records
     * behind rental info text.
     */
    internal val myLibraryManager: MyLibraryManager
    /**
     * Holds the last DownloadDTO tapped in states 0 and 6, so the unlock dialog and onItemClick
     * receive that same object.
     */
    private var downloadDTO: DownloadDTO? = null


    init{

        // Both values are force-unwrapped, so BookPlayer must have its preference and library
        // manager set before the adapter is built; otherwise construction throws a
        // NullPointerException.
        val player = BookPlayer.instance
        pref = player.preference!!
        myLibraryManager = player.myLibraryManager!!

    }


    /**
     * Every row uses the same BookGridRowBinding layout. Views are created without attaching them,
     * as RecyclerView requires.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookGridViewHolder {
        val binding = BookGridRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BookGridViewHolder(binding)
    }


    /**
     * All per-row drawing and the click and long-press listeners are set in bindItem. Because a
     * recycled holder is reused for another entry, every view bindItem touches must be set again
     * on each bind.
     */
    override fun onBindViewHolder(holder: BookGridViewHolder, position: Int) {
        holder.bindItem(bookList[position], position)
    }

    override fun getItemCount(): Int {
        return bookList.size
    }


    /**
     * 1권짜리 시리즈 도서인지 여부
     */
    internal fun  hasSeriesOne(downloadDTO: DownloadDTO): Boolean{
        // A DownloadDTO passes only when service_type is 8 and totalSerialCount is exactly 1. For
        // example, service_type 8 with a count of 3 fails and is drawn as a group with a "총 3권"
        // info bar.
        return downloadDTO.service_type == 8 && downloadDTO.totalSerialCount == 1
    }


    /**
     * Draws a row from a SeriesDTO. dto is the wrapping DownloadDTO when a one-volume series is
     * shown in place of its download, and null when the row is a SeriesDTO itself. Because of
     * that, the lock check can only apply in the first case.
     */
    private fun drawAdapterSeries(itemBinding: BookGridRowBinding, seriesDTO: SeriesDTO, dto: DownloadDTO?){

        val gridImgDownIcon = itemBinding.gridImgDownIcon
        val downBackColor = itemBinding.downBackColor
        drawDownloadImage(gridImgDownIcon, downBackColor, seriesDTO)

        val gridImgRibbonIcon = itemBinding.gridImgRibbonIcon
        drawRibbonImage(gridImgRibbonIcon, seriesDTO)

        val gridFileTypeIcon = itemBinding.gridFileTypeIcon
        drawSeriesIconImage(gridFileTypeIcon, seriesDTO)

        val gridIBookIcon = itemBinding.gridIBookIcon
        drawSeriesIBookImage(gridIBookIcon, seriesDTO)


        // Rows whose series file_type is "C" hide the info bar and the arrow. All other rows get
        // rental or expiry text from the SeriesDTO overload.
        if("C" != seriesDTO.file_type){
            val gridImgInfoLine = itemBinding.gridImgInfoLine
            val gridImgLineText = itemBinding.gridImgLineText
            val serialMoreImg = itemBinding.serialMoreImg
            drawReadingProgressInfo(gridImgInfoLine, gridImgLineText, serialMoreImg, seriesDTO)
        } else {
            itemBinding.gridImgInfoLine.visibility = View.INVISIBLE
            itemBinding.gridImgLineText.visibility = View.INVISIBLE
            itemBinding.serialMoreImg.visibility = View.GONE
        }

        // When the wrapping download is locked, the cover is replaced by the fragment's lock image
        // and the title is shown as text instead. The title is split_name when it is non-empty and
        // the series title otherwise.
        if(dto != null && bookListFragment.hasLockPassword(dto)){
            // Both the null case and the empty case fall back to title. title is force-unwrapped,
            // so a locked series with neither name set throws.
            if(seriesDTO.split_name == null || seriesDTO.split_name?.length==0){
                itemBinding.gridText.text = bookListFragment.ellipseEndText(seriesDTO.title!!)
            } else {
                itemBinding.gridText.text = bookListFragment.ellipseEndText(seriesDTO.split_name!!)
            }
            itemBinding.gridText.visibility = View.VISIBLE

            bookListFragment.lockBookInfo(itemBinding.gridBookImg, null,  null)

        } else if(BookPlayer.isIBook(seriesDTO)){
            // Both codes are force-unwrapped inside loadBookImgI, so an I-Book series must carry
            // expire_code and file_code.
            loadBookImgI(seriesDTO.expire_code, seriesDTO.file_code,  itemBinding.gridBookImg, itemBinding)

        } else {
            // Other covers are looked up by book_num under the default cover directory.
            loadBookImg(seriesDTO.book_num,  itemBinding.gridBookImg, itemBinding)

        }

    }


    /**
     *  Glide 표지 이미지 로딩
     */

    private fun loadBookImg(book_num: String?, imageView: ImageView, itemBinding: BookGridRowBinding) {
        // The cover path is "<default cover dir>/<book_num>.jpg". With book_num "A1" this is
        // ".../A1.jpg". A null book_num yields the literal file name "null.jpg", which normally
        // does not exist, so the image is cleared.
        val appEnvironment = BookPlayer.instance.appEnvironment

        val filePath = appEnvironment!!.getDefaultBookImgPath() + "/" + book_num + ".jpg"
        val file = File(filePath)
        // When no cover file exists, any earlier request on the ImageView is cleared and its image
        // is removed.
        if (!file.exists()) {
            Glide.with(itemBinding.root.context).clear(imageView)
            imageView.setImageDrawable(null)
            return
        }

        Glide.with(itemBinding.root.context)
                .load(file)
                .into(imageView)
    }


    /**
     * Same flow as loadBookImg, but the cover file comes from BookPlayer.getCoverImageFileI. A
     * missing file clears any pending Glide request and the old drawable, so a recycled row does
     * not keep showing another book's cover.
     */
    private fun loadBookImgI(expire_code: String?, file_code: String?, imageView: ImageView, itemBinding: BookGridRowBinding) {
        val file = BookPlayer.getCoverImageFileI(expire_code!!, file_code!!)
        if (!file.exists()) {
            Glide.with(itemBinding.root.context).clear(imageView)
            imageView.setImageDrawable(null)
            return
        }

        Glide.with(itemBinding.root.context)
                .load(file)
                .into(imageView)
    }


    /**
     * Tap handler. What a tap does depends on listPageInfo.state. PendingDTO markers change page.
     * Other entries are opened in states 0, 2, 4 and 6 and have their checkbox toggled in states
     * 1, 3, 5 and 7. If state is null, no branch of the when matches and nothing happens.
     */
    private fun onListItemClick(listItem: ListItem) {

        if (listItem is PendingDTO) {
            // Page markers do nothing in states 1, 3 and 5. In state 7 they still change page.
            if (bookShelfActivity.listPageInfo?.state != 1 &&
                    bookShelfActivity.listPageInfo?.state != 3 &&
                    bookShelfActivity.listPageInfo?.state != 5) {

                val pendingDTO = listItem as PendingDTO
                // A marker whose id is Int.MAX_VALUE loads page 1, and one whose id is -1 loads
                // page -1. In both cases the selection moves to position 1. Any other id does
                // nothing.
                if (pendingDTO.id == 2147483647L) {
                    bookListFragment.loadPage(1)
                    bookListFragment.setSelectionPosition(1)

                } else if (pendingDTO.id == -1L) {
                    bookListFragment.loadPage(-1)
                    bookListFragment.setSelectionPosition(1)
                }
            }

        } else {
            when(bookShelfActivity.listPageInfo?.state){

                0, 6 ->{
                    if(listItem is DownloadDTO){
                        downloadDTO = listItem
                        // A one-volume series is opened through its SeriesDTO. findSeries is
                        // called with the download's id; the other three arguments are null, 0 and
                        // 0. Locked items go to the unlock dialog with mode 3 and the series, and
                        // unlocked ones go to the two-argument onItemClick.
                        if(hasSeriesOne(downloadDTO!!)){
                            val seriesDTO = myLibraryManager.findSeries(downloadDTO!!.id,  null, 0, 0)
                            if(bookListFragment.hasLockPassword(downloadDTO!!)){
                                bookListFragment.openDialogBookUnLock(3,  downloadDTO, seriesDTO,  null, null)

                            } else{
                                // seriesDTO is force-unwrapped here, so a one-volume download with
                                // no matching series row throws when it is tapped without a lock.
                                bookShelfActivity.onItemClick(downloadDTO!!, seriesDTO!!)
                            }

                        } else {
                            if(bookListFragment.hasLockPassword(downloadDTO!!)){
                                // Ordinary downloads use unlock mode 2 and pass no series.
                                bookListFragment.openDialogBookUnLock(2,  downloadDTO, null,  null, null)
                            } else {
                                bookShelfActivity.onItemClick(downloadDTO!!)
                            }
                        }
                    }
                }

                // In the selection states each tap flips isChecked and reports +1 or -1 to
                // getSelectCount, so the fragment's count follows the flags only if every toggle
                // passes through here.
                1, 7 ->{
                    if(listItem is DownloadDTO){
                        val downloadDTO = listItem
                        if(downloadDTO.isChecked){
                            downloadDTO.isChecked = false
                            bookListFragment.getSelectCount(-1)
                        } else {
                            downloadDTO.isChecked = true
                            bookListFragment.getSelectCount(1)
                        }
                        // The whole list is redrawn so drawCheckedImage picks up the new on or off
                        // icon for this row.
                        notifyDataSetChanged()
                    }
                }

                2->{
                    if(listItem is SerialSplitDTO){
                        val serialSplitDTO = listItem
                        // Opening a split needs its parent serial from listPageInfo.serialDTO,
                        // which must be set in state 2 or this throws.
                        bookShelfActivity.onItemClick(bookShelfActivity.listPageInfo?.serialDTO!!, serialSplitDTO)
                    }
                }

                // Same toggle rule as states 1 and 7, applied to SerialSplitDTO rows.
                3->{
                    if(listItem is SerialSplitDTO){
                        val splitDTO = listItem
                        if (splitDTO.isChecked) {
                            splitDTO.isChecked = false
                            bookListFragment.getSelectCount(-1)
                        } else {
                            splitDTO.isChecked = true
                            bookListFragment.getSelectCount(1)
                        }
                        notifyDataSetChanged()
                    }
                }

                4->{
                    if(listItem is SeriesDTO){
                        val seriesDTO = listItem
                        // Opening a series entry also passes listPageInfo.serialDTO, which is
                        // force-unwrapped.
                        bookShelfActivity.onItemClick(bookShelfActivity.listPageInfo?.serialDTO!!, seriesDTO)
                    }
                }

                // Same toggle rule, applied to SeriesDTO rows.
                5->{
                    if(listItem is SeriesDTO){
                        val seriesDTO = listItem
                        if(seriesDTO.isChecked){
                            seriesDTO.isChecked = false
                            bookListFragment.getSelectCount(-1)
                        } else {
                            seriesDTO.isChecked = true
                            bookListFragment.getSelectCount(1)
                        }
                        notifyDataSetChanged()
                    }
                }

            }
        }

    }


    /**
     * The checkbox is shown only in states 1, 3, 5 and 7. In any other state, including a null
     * state, it is GONE. The icon follows isChecked, which onListItemClick flips.
     */
    private fun drawCheckedImage(checkBox: ImageView, dto: DownloadDTO){
        val state = bookShelfActivity.listPageInfo?.state
        if(state == 1 ||
                state == 3 ||
                state == 5 ||
                state == 7) {

            if (dto.isChecked) {
                checkBox.setImageResource(R.drawable.book_select_on_icon)
            } else  {
                checkBox.setImageResource(R.drawable.book_select_off_icon)
            }
            checkBox.visibility = View.VISIBLE

        } else {
            checkBox.visibility = View.GONE
        }
    }


    /**
     * Same rule as the DownloadDTO overload, reading isChecked from a SerialSplitDTO.
     */
    private fun drawCheckedImage(checkBox: ImageView, dto: SerialSplitDTO){
        val state = bookShelfActivity.listPageInfo?.state
        if(state == 1 ||
                state == 3 ||
                state == 5 ||
                state == 7) {

            if (dto.isChecked) {
                checkBox.setImageResource(R.drawable.book_select_on_icon)
            } else  {
                checkBox.setImageResource(R.drawable.book_select_off_icon)
            }
            checkBox.visibility = View.VISIBLE

        } else {
            checkBox.visibility = View.GONE
        }
    }

    /**
     * Same rule again, reading isChecked from a SeriesDTO.
     */
    private fun drawCheckedImage(checkBox: ImageView, dto: SeriesDTO){
        val state = bookShelfActivity.listPageInfo?.state
        if(state == 1 ||
                state == 3 ||
                state == 5 ||
                state == 7) {

            if(dto.isChecked) {
                checkBox.setImageResource(R.drawable.book_select_on_icon)
            } else  {
                checkBox.setImageResource(R.drawable.book_select_off_icon)
            }
            checkBox.visibility = View.VISIBLE

        } else {
            checkBox.visibility = View.GONE
        }
    }
    /**
     *  다운로드 이미지 표시
     */
    private fun drawDownloadImage(downloadImage: ImageView, download_back: ImageView, dto: DownloadDTO){
        // For service types 2, 8 and 9 the badge and its background are always hidden. For other
        // types an expired item takes priority over an item that is not downloaded. For example,
        // an item that is expired and not downloaded shows the expiry icon.
        if(dto.service_type == 2 ||
                dto.service_type == 8 ||
                dto.service_type == 9) {
            downloadImage.visibility = View.INVISIBLE
            download_back.visibility = View.INVISIBLE

        } else {

            if (dto.isExpire) {
                downloadImage.setImageResource(R.drawable.book_expiration_icon)
                downloadImage.visibility = View.VISIBLE
                download_back.visibility = View.VISIBLE

            } else {

                // Downloaded and unexpired items hide the badge, so only items that still need an
                // action show one.
                if (!dto.isDownloaded) {
                    downloadImage.setImageResource(R.drawable.book_download_icon)
                    download_back.visibility = View.VISIBLE
                    downloadImage.visibility = View.VISIBLE
                } else {
                    downloadImage.visibility = View.INVISIBLE
                    download_back.visibility = View.INVISIBLE
                }
            }
        }
    }


    /**
     *  다운로드 이미지 표시
     */
    private fun drawDownloadImage(downloadImage: ImageView,  download_back: ImageView,  seDTO: SerialSplitDTO){
        // Unlike the DownloadDTO overload there is no service-type exception: expired comes first,
        // then not downloaded, otherwise hidden.
        if(seDTO.isExpire){
            downloadImage.setImageResource(R.drawable.book_expiration_icon)
            downloadImage.visibility = View.VISIBLE
            download_back.visibility = View.VISIBLE

        } else {

            if (!seDTO.isDownloaded) {
                downloadImage.setImageResource(R.drawable.book_download_icon)
                downloadImage.visibility = View.VISIBLE
                download_back.visibility = View.VISIBLE

            } else {
                download_back.visibility = View.INVISIBLE
                downloadImage.visibility = View.INVISIBLE
            }
        }
    }


    /**
     *  다운로드 이미지 표시
     */
    private fun drawDownloadImage(downloadImage: ImageView,  download_back: ImageView, dto: SeriesDTO){
        // Same precedence as the SerialSplitDTO overload: expired, then not downloaded, otherwise
        // hidden.
        if(dto.isExpire){
            downloadImage.setImageResource(R.drawable.book_expiration_icon)
            downloadImage.visibility = View.VISIBLE
            download_back.visibility = View.VISIBLE

        } else {

            if (!dto.isDownloaded) {
                downloadImage.setImageResource(R.drawable.book_download_icon)
                downloadImage.visibility = View.VISIBLE
                download_back.visibility = View.VISIBLE

            } else {
                downloadImage.visibility = View.INVISIBLE
                download_back.visibility = View.INVISIBLE
            }
        }
    }


    /**
     *  Ribbon 이미지 표시 (최초 다운로드 시)
     */
    private fun drawRibbonImage(ribbonImage: ImageView,  dto: DownloadDTO){

        // The ribbon appears only when the item has a download_time but no last_read_time. Once a
        // read time is recorded, the ribbon goes away.
        if (dto.download_time != null && dto.last_read_time == null) {
            ribbonImage.setImageResource(R.drawable.label_new_icon)
            ribbonImage.visibility = View.VISIBLE

        } else {
            ribbonImage.visibility = View.GONE
        }
    }


    /**
     *  Ribbon 이미지 표시 (최초 다운로드 시)
     */
    private fun drawRibbonImage(ribbonImage: ImageView, seDTO: SerialSplitDTO){

        // Same rule as the DownloadDTO ribbon, read from a SerialSplitDTO.
        if (seDTO.download_time != null && seDTO.last_read_time == null) {
            ribbonImage.setImageResource(R.drawable.label_new_icon)
            ribbonImage.visibility = View.VISIBLE

        } else {
            ribbonImage.visibility = View.GONE
        }
    }


    /**
     *  Ribbon 이미지 표시 (최초 다운로드 시)
     */
    private fun drawRibbonImage(ribbonImage: ImageView,  dto: SeriesDTO){

        // Same rule as the DownloadDTO ribbon, read from a SeriesDTO.
        if (dto.download_time != null && dto.last_read_time == null) {
            ribbonImage.setImageResource(R.drawable.label_new_icon)
            ribbonImage.visibility = View.VISIBLE

        } else {
            ribbonImage.visibility = View.GONE
        }
    }



    /**
     *  도서 아이콘 표시
     */
    private fun drawDownloadIconImage(seriesImage: ImageView, dto: DownloadDTO ){

        // The file-type label is hidden while the ribbon shows, so the two never appear at the
        // same time.
        if(dto.download_time != null && dto.last_read_time == null){
            seriesImage.visibility = View.GONE

        } else {
            // FileFormat.getFileFormat maps file_type to a code. Codes 3, 5 and 7 share the epub
            // label, codes 15 and 8 share the pdf label, 10 uses the mp3 label and 12 the image
            // label. Any other code hides the label.
            val fileFormat = FileFormat.getFileFormat(dto.file_type)
            if (fileFormat == 3 || fileFormat == 5 || fileFormat == 7) {
                seriesImage.setImageResource(R.drawable.label_epub_icon)
                seriesImage.visibility = View.VISIBLE

            } else if (fileFormat == 15) {
                seriesImage.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE

            } else if (fileFormat == 10) {
                seriesImage.setImageResource(R.drawable.label_mp3_icon)
                seriesImage.visibility = View.VISIBLE

            } else if (fileFormat == 12) {
                seriesImage.setImageResource(R.drawable.label_img_icon)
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
     *  도서 아이콘 표시
     */
    private fun drawSeriesIconImage(seriesImage: ImageView,  dto: SeriesDTO){

        // Same rule as drawDownloadIconImage, applied to a SeriesDTO: hidden while the ribbon
        // condition holds, otherwise picked by format code.
        if(dto.download_time != null && dto.last_read_time == null){
            seriesImage.visibility = View.GONE

        } else {
            val fileFormat = FileFormat.getFileFormat(dto.file_type)

            if (fileFormat == 3 || fileFormat == 5 || fileFormat == 7) {
                seriesImage.setImageResource(R.drawable.label_epub_icon)
                seriesImage.visibility = View.VISIBLE

            } else if (fileFormat == 15) {
                seriesImage.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE

            } else if (fileFormat == 10) {
                seriesImage.setImageResource(R.drawable.label_mp3_icon)
                seriesImage.visibility = View.VISIBLE

            } else if (fileFormat == 12) {
                seriesImage.setImageResource(R.drawable.label_img_icon)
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
     *  도서 아이콘 표시
     */
    private fun drawSerialIconImage(seriesImage: ImageView, dto: SerialSplitDTO){

        // Same rule applied to a SerialSplitDTO.
        if(dto.download_time != null && dto.last_read_time == null){
            seriesImage.visibility = View.GONE
        } else {
            val fileFormat = FileFormat.getFileFormat(dto.file_type)
            if (fileFormat == 3 || fileFormat == 5 || fileFormat == 7) {
                seriesImage.setImageResource(R.drawable.label_epub_icon)
                seriesImage.visibility = View.VISIBLE

            } else if (fileFormat == 15) {
                seriesImage.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE

            } else if (fileFormat == 10) {
                seriesImage.setImageResource(R.drawable.label_mp3_icon)
                seriesImage.visibility = View.VISIBLE

            } else if (fileFormat == 12) {
                seriesImage.setImageResource(R.drawable.label_img_icon)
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
     *  I-Book 아이콘 표시
     */
    private fun  drawDownloadIBookImage(iBookImage: ImageView, dto: DownloadDTO){
        // The I-Book label is set only when isIBook is true and service_type is 1 or 6. bindItem
        // hides this view before calling here, so other I-Book types stay hidden.
        if(BookPlayer.isIBook(dto)){
            if(dto.service_type == 1 ||
                    dto.service_type == 6){

                iBookImage.setImageResource(R.drawable.label_i_book_icon)
                iBookImage.visibility = View.VISIBLE
            }

        } else {
            iBookImage.visibility = View.GONE
        }
    }


    /**
     *  I-Book 아이콘 표시
     */
    private fun drawSeriesIBookImage(iBookImage: ImageView, dto: SeriesDTO){

        // For series, isIBook alone decides. There is no service-type check.
        if(BookPlayer.isIBook(dto)){
            iBookImage.setImageResource(R.drawable.label_i_book_icon)
            iBookImage.visibility = View.VISIBLE

        } else {
            iBookImage.visibility = View.GONE
        }
    }


    /**
     *  Serial Split type  :  회차 표시
     */
    private fun drawSerialSplitInfo(gridInfoText: TextView, seDTO: SerialSplitDTO){
        // Shows the split number followed by "회", for example split_num 12 gives "12회". The text
        // is only written when name is non-null; otherwise it is cleared.
        if(seDTO.name !=null){
            gridInfoText.text = seDTO.split_num.toString() + "회"

        } else {
            gridInfoText.text = ""
        }
    }


    /**
     *  서비스 유형별 하단 info 바 표시 (총 회차/권수, 대여 만료일)
     */
    private fun drawReadingProgressInfo(infoLine: RelativeLayout, infoText: TextView, serialNextArrow: ImageView, dto: DownloadDTO){

        // Chooses bottom-bar content by service_type. Type 2 shows "총 N화" with the arrow, types 8,
        // 9 and 11 show "총 N권" with the arrow, and types 3, 6, 7 and 10 show rental text without
        // the arrow. Every other type hides the bar.
        when (dto.service_type) {
            2  ->{
                infoLine.visibility = View.VISIBLE
                infoText.visibility = View.VISIBLE
                serialNextArrow.visibility = View.VISIBLE
                infoText.text = "총 " + dto.totalSerialCount + "화"
            }

            8, 9 ->{
                infoLine.visibility = View.VISIBLE
                infoText.visibility = View.VISIBLE
                serialNextArrow.visibility = View.VISIBLE
                infoText.text = "총 " + dto.totalSerialCount + "권"
            }

            // Type 11 shows its volume count only when both the user's library and a lend record
            // for this id exist. If either is missing, the views keep whatever visibility they
            // already had.
            11 ->{
                val libraryDTO = myLibraryManager.getLibrary(dto.user_num)
                val lendDTO = myLibraryManager.findLend(dto.id)
                if(lendDTO !=null && libraryDTO != null){
                    infoLine.visibility = View.VISIBLE
                    infoText.visibility = View.VISIBLE
                    serialNextArrow.visibility = View.VISIBLE
                    infoText.text = "총 " + dto.totalSerialCount + "권"
                }
            }
            // Type 3 uses the lend record's expire_time with a rental term of 0, so an empty
            // expire_time leaves the text blank.
            3  ->{
                val libraryDTO = myLibraryManager.getLibrary(dto.user_num)
                val lendDTO = myLibraryManager.findLend(dto.id)
                if(lendDTO !=null && libraryDTO != null){
                    infoLine.visibility = View.VISIBLE
                    infoText.visibility = View.VISIBLE
                    serialNextArrow.visibility = View.GONE
                    infoText.text = setExpireText(0, lendDTO.expire_time)
                }
            }

            // These types build the text from the order's rental term and expire_date through
            // setExpireText.
            6,
            7,
            10 -> {
                infoLine.visibility = View.VISIBLE
                infoText.visibility = View.VISIBLE
                serialNextArrow.visibility = View.GONE
                infoText.text = setExpireText(dto.order_rental_term, dto.expire_date)
            }

            else -> {
                infoLine.visibility = View.INVISIBLE
                infoText.visibility = View.INVISIBLE
                serialNextArrow.visibility = View.GONE
            }
        }
    }


    /**
     *  회차도서 표시
     */
    private fun drawReadingProgressInfo(infoLine: RelativeLayout, infoText: TextView, nextArrow: ImageView, seDTO: SerialSplitDTO) {

        // The rental types 6, 7 and 10 replace the bar text with setExpireText output. Other types
        // leave the text that drawSerialSplitInfo wrote just before, which is why bindItem calls
        // that method first.
        if(seDTO.service_type == 6 ||
                seDTO.service_type == 7 ||
                seDTO.service_type == 10){

            infoLine.visibility = View.VISIBLE
            infoText.visibility = View.VISIBLE
            infoText.text = setExpireText(seDTO.order_rental_term, seDTO.expire_date)
            nextArrow.visibility = View.GONE

        } else {
            infoLine.visibility = View.VISIBLE
            infoText.visibility = View.VISIBLE
            nextArrow.visibility = View.GONE
        }
    }


    /**
     *  시리즈 도서 대여 만료일 표시
     */
    private fun drawReadingProgressInfo(infoLine: RelativeLayout, infoText: TextView, nextArrow: ImageView, dto: SeriesDTO){

        // Type 3 series get their expiry from a lend package found by the series' download_id and
        // id. When no package or library is found, the bar's visibility is left untouched.
        if(dto.service_type == 3){
            val libraryDTO = myLibraryManager.getLibrary(dto.user_num)
            val lendPackageDTO = myLibraryManager.findLendPackage(dto.download_id, dto.id)
            if(lendPackageDTO !=null && libraryDTO != null){
                infoLine.visibility = View.VISIBLE
                infoText.visibility = View.VISIBLE
                nextArrow.visibility = View.GONE
                infoText.text = setExpireText(0, lendPackageDTO.expire_time)
            }

        } else if(dto.service_type == 7 ||
                dto.service_type == 10 ||
                dto.service_type == 6){

            infoLine.visibility =  View.VISIBLE
            infoText.visibility = View.VISIBLE
            infoText.text = setExpireText(dto.order_rental_term, dto.expire_date)
            nextArrow.visibility = View.GONE

        } else {
            infoLine.visibility = View.INVISIBLE
            infoText.visibility = View.INVISIBLE
            nextArrow.visibility = View.GONE
        }
    }


    /**
     * Returns "~" followed by expireTime when one is given. With no expireTime, a non-zero term is
     * formatted into the order_term_rental_grid string; for example, term 30 with a null
     * expireTime passes "30" to it. A zero term gives "".
     */
    private fun setExpireText(orderRentalTerm: Int, expireTime: String?): String{
        return if(expireTime == null || expireTime.length == 0){
            if(orderRentalTerm != 0){
                bookShelfActivity.getString(R.string.order_term_rental_grid, Integer.toString(orderRentalTerm))
            } else {
                ""
            }

        } else {
            "~" + expireTime
        }
    }




    //////////////////////////////////////////
    //          Holder 정의
    //////////////////////////////////////////

    inner class BookGridViewHolder(private val itemBinding: BookGridRowBinding): RecyclerView.ViewHolder(itemBinding.root){

        /**
         * Resets the shared views first, then draws by entry type. The checks run in the order
         * DownloadDTO, SerialSplitDTO, SeriesDTO, PendingDTO. The first matching type wins, and an
         * entry of none of these types keeps only the reset state.
         */
        fun bindItem(listItem: ListItem, position: Int) {

            // The listener captures this bind's listItem, so rebinding a recycled holder replaces
            // it with the new entry.
            itemBinding.gridClickLayout.setOnClickListener {
                onListItemClick(listItem)
            }

            /**
             * 해당 도서의 메뉴 표시 로직
             */
            itemBinding.gridClickLayout.setOnLongClickListener(object: View.OnLongClickListener{
                // iconArray and textArray hold resource ids picked per entry type below. They are
                // fields of this listener object, so a value from an earlier long-press stays
                // until it is overwritten.
                var iconArray: Int = 0
                var textArray: Int = 0
                val ADAPTER_ICON = "icon"
                val ADAPTER_TEXT = "text"

                override fun onLongClick(v: View): Boolean {

                    // Long-press menus are disabled in the selection states 1, 3, 5 and 7. The
                    // click is still consumed, since true is returned in every case.
                    if (bookShelfActivity.listPageInfo?.state != 1 &&
                            bookShelfActivity.listPageInfo?.state != 3 &&
                            bookShelfActivity.listPageInfo?.state != 5 &&
                            bookShelfActivity.listPageInfo?.state != 7) {

                        var title: String? = null
                        var book_num: String? = null
                        var condition: Int = 0
                        var downloadDTO: DownloadDTO? = null
                        var serialSplitDTO: SerialSplitDTO? = null
                        var seriesDTO: SeriesDTO? = null

                        // The dialog is built on the activity, so bookShelfActivity must be an
                        // AppCompatActivity or this cast throws.
                        val dialog = SafeAlertDialog(bookShelfActivity as AppCompatActivity)
                        if(listItem is DownloadDTO){
                            downloadDTO = listItem
                            title = downloadDTO.title
                            book_num = downloadDTO.book_num
                            // condition tells openDialogBookLongClick which kind of entry was
                            // pressed. It is 5 for type 2, 6 for types 9 and 11 and for
                            // multi-volume type 8, 4 for a one-volume series (whose title and
                            // book_num come from the SeriesDTO), and 1 otherwise.
                            when (downloadDTO.service_type) {
                                2 -> {
                                    condition = 5
                                }

                                11, 9 -> {
                                    condition = 6
                                }

                                8 -> {
                                    if(hasSeriesOne(downloadDTO)){
                                        seriesDTO = myLibraryManager.findSeries(downloadDTO.id, null, 0, 0)
                                        title = if(seriesDTO!!.split_name == null || seriesDTO.split_name?.length == 0){
                                            seriesDTO.title
                                        } else{
                                            seriesDTO.split_name
                                        }
                                        book_num = seriesDTO.book_num
                                        condition = 4

                                    } else {
                                        condition = 6
                                    }

                                }
                                else -> {
                                    condition = 1
                                }
                            }

                            // Types that resolve to 5 or 6, and service_type 3, use menu set 2.
                            // Everything else uses set 1. Each set has a lock variant for items
                            // that have a lock password.
                            if(condition == 5 ||
                                    condition == 6 ||
                                    downloadDTO.service_type == 3){

                                if(bookListFragment.hasLockPassword(downloadDTO)){
                                    iconArray = R.array.array_dialog_bookshelf_icon_2_lock
                                    textArray = R.array.array_dialog_bookshelf_text_2_lock
                                } else {
                                    iconArray = R.array.array_dialog_bookshelf_icon_2
                                    textArray = R.array.array_dialog_bookshelf_text_2
                                }

                            } else {
                                if(bookListFragment.hasLockPassword(downloadDTO)){
                                    iconArray = R.array.array_dialog_bookshelf_icon_1_lock
                                    textArray = R.array.array_dialog_bookshelf_text_1_lock
                                } else {
                                    iconArray = R.array.array_dialog_bookshelf_icon_1
                                    textArray = R.array.array_dialog_bookshelf_text_1
                                }
                            }

                        } else if(listItem is SerialSplitDTO){
                            serialSplitDTO = listItem
                            title = serialSplitDTO.name
                            // Split rows use the parent serial's book_num, so
                            // listPageInfo.serialDTO must be set whenever splits are listed.
                            book_num = bookShelfActivity.listPageInfo?.serialDTO!!.book_num
                            iconArray = R.array.array_dialog_bookshelf_icon_3
                            textArray = R.array.array_dialog_bookshelf_text_3
                            condition  = 2

                        } else if(listItem is SeriesDTO){
                            seriesDTO = listItem
                            title = if(seriesDTO.split_name == null || seriesDTO.split_name?.length==0){
                                seriesDTO.title
                            } else {
                                seriesDTO.split_name
                            }
                            book_num = seriesDTO.book_num
                            // Series of service_type 3 get menu set 4. Other series share set 3
                            // with split rows, and condition 3 tells them apart.
                            if(seriesDTO.service_type  == 3){
                                iconArray = R.array.array_dialog_bookshelf_icon_4
                                textArray = R.array.array_dialog_bookshelf_text_4
                            } else {
                                iconArray = R.array.array_dialog_bookshelf_icon_3
                                textArray = R.array.array_dialog_bookshelf_text_3
                            }
                            condition  = 3
                        }


                        // The icon and text arrays are read by matching index, so each text item i
                        // takes icon i. A missing icon gives -1. A PendingDTO long-press never
                        // sets iconArray or textArray, so it reuses the previous arrays or fails
                        // on the 0 id.
                        val iconView = bookShelfActivity.resources.obtainTypedArray(iconArray)
                        val textView = bookShelfActivity.resources.getStringArray(textArray)
                        val listItems: MutableList<MutableMap<String, Any>> = ArrayList()

                        for (i in textView.indices) {
                            val item: HashMap<String, Any> = HashMap()
                            item.put(ADAPTER_ICON, iconView.getResourceId(i, -1))
                            item.put(ADAPTER_TEXT, textView[i])
                            listItems.add(item)
                        }
                        // TypedArray must be recycled after use. The resource ids have already
                        // been copied into listItems.
                        iconView.recycle()
                        val adapter: ListAdapter = SimpleAdapter(bookShelfActivity,
                                listItems,
                                R.layout.adpter_row_dialog_bookshelf,
                                arrayOf(ADAPTER_ICON, ADAPTER_TEXT),
                                intArrayOf(R.id.dialog_bookshelf_icon, R.id.dialog_bookshelf_text))

                        // 메뉴 선택 시에는 줄임 처리 전의 제목을 넘긴다
                        val bookTitle = title
                        // The callback passes the menu label text rather than an index, together
                        // with the untruncated title captured just above.
                        dialog.setAdapter(adapter) { _, which ->
                            bookListFragment.openDialogBookLongClick(textView[which], condition,  bookTitle, book_num, downloadDTO, serialSplitDTO, seriesDTO)
                        }

                        // Only the dialog heading is shortened for locked downloads. The menu
                        // action keeps the full title.
                        if(downloadDTO!=null && bookListFragment.hasLockPassword(downloadDTO)){
                            title = bookListFragment.ellipseEndText(title!!)
                        }
                        dialog.setTitle(title)
                        dialog.create()
                        dialog.show()
                    }
                    return true
                }
            })

            // Resets the views a recycled holder may carry from a pending marker or a locked row.
            // The I-Book label is hidden here so that drawDownloadIBookImage and
            // drawSeriesIBookImage only ever need to show it.
            itemBinding.gridImgFrame.visibility = View.VISIBLE
            itemBinding.gridListPendingLayout.visibility = View.GONE
            itemBinding.gridText.visibility = View.GONE
            itemBinding.gridIBookIcon.visibility = View.GONE

            if (listItem is DownloadDTO) {
                val dto = listItem
                if(hasSeriesOne(dto)){
                    // A one-volume series draws from its SeriesDTO instead of the download. The
                    // lookup result is force-unwrapped, so the series row must exist.
                    val seriesDTO: SeriesDTO? = myLibraryManager.findSeries(dto.id,  null,  0,  0)
                    drawAdapterSeries(itemBinding, seriesDTO!!, dto)
                    drawCheckedImage(itemBinding.gridCheckIcon, dto)

                    // The last-read marker needs both the preference and the item flag. Both are
                    // force-unwrapped Booleans, so a null in either throws during binding.
                    if(pref.isReadBookYn!! && dto.isLastRead!!){
                        itemBinding.readBookImg.visibility = View.VISIBLE
                    } else {
                        itemBinding.readBookImg.visibility = View.INVISIBLE
                    }

                } else {
                        /**  line 1  : 중앙선택등 유저 편의를 위한 버튼들 인터렉션 **/
                        drawCheckedImage(itemBinding.gridCheckIcon, dto)

                        /**  line 2  :  메인 컨텐츠들  **/
                        // 다운로드 아이콘 이미지 / 다운로드시 나타나는 Ribbon image  / Serial Series icon image/ I-Book icon
                        drawDownloadImage(itemBinding.gridImgDownIcon, itemBinding.downBackColor, dto)
                        drawRibbonImage(itemBinding.gridImgRibbonIcon, dto)  // new icon
                        drawDownloadIconImage(itemBinding.gridFileTypeIcon, dto)
                        drawDownloadIBookImage(itemBinding.gridIBookIcon, dto)

                        /**  line 3  :  하단 info 바   */
                        // 회차도서의 회차 표시,  시리즈 총권수 표시, 대여일 표시
                        drawReadingProgressInfo(itemBinding.gridImgInfoLine, itemBinding.gridImgLineText, itemBinding.serialMoreImg,  dto)

                        // For these grouped or series types the ribbon and file-type label are
                        // hidden after drawing, which overrides what drawRibbonImage and
                        // drawDownloadIconImage chose.
                        if(dto.service_type == 2 ||
                                dto.service_type == 11 ||
                                dto.service_type == 8 ||
                                dto.service_type == 9){

                            itemBinding.gridImgRibbonIcon.visibility = View.GONE
                            itemBinding.gridFileTypeIcon.visibility = View.GONE
                        }

                        if(pref.isReadBookYn!! && dto.isLastRead!!){
                            itemBinding.readBookImg.visibility = View.VISIBLE
                        } else {
                            itemBinding.readBookImg.visibility = View.INVISIBLE
                        }

                        // Locked downloads show the shortened title text and the lock image
                        // instead of a cover. I-Books load their cover through file and expire
                        // codes, and all others load it by book_num.
                        if(bookListFragment.hasLockPassword(dto)){
                            itemBinding.gridText.text = bookListFragment.ellipseEndText(dto.title!!)
                            itemBinding.gridText.visibility = View.VISIBLE
                            bookListFragment.lockBookInfo(itemBinding.gridBookImg, null,  null)

                        } else if(BookPlayer.isIBook(dto)){
                            loadBookImgI(dto.expire_code, dto.file_code, itemBinding.gridBookImg, itemBinding)

                        } else {
                            loadBookImg(dto.book_num,  itemBinding.gridBookImg, itemBinding)

                        }
                }


            } else if (listItem is SerialSplitDTO) {
                val serialSplitDTO = listItem

                drawCheckedImage(itemBinding.gridCheckIcon, serialSplitDTO)

                // Every split uses the parent serial's cover, looked up by its book_num.
                val book_num = bookShelfActivity.listPageInfo?.serialDTO!!.book_num
                loadBookImg(book_num, itemBinding.gridBookImg, itemBinding)

                // 다운로드 아이콘 이미지 / 다운로드시 나타나는 Ribbon image  / serial 아이콘 image
                drawDownloadImage(itemBinding.gridImgDownIcon, itemBinding.downBackColor, serialSplitDTO)
                drawRibbonImage(itemBinding.gridImgRibbonIcon, serialSplitDTO)  // new icon
                drawSerialIconImage(itemBinding.gridFileTypeIcon, serialSplitDTO)

                // This must run before drawReadingProgressInfo, because that method only replaces
                // the text for rental types 6, 7 and 10.
                drawSerialSplitInfo(itemBinding.gridImgLineText, serialSplitDTO)

                drawReadingProgressInfo(itemBinding.gridImgInfoLine, itemBinding.gridImgLineText, itemBinding.serialMoreImg, serialSplitDTO)

                if(pref.isReadBookYn!! && serialSplitDTO.isLastRead!!){
                    itemBinding.readBookImg.visibility = View.VISIBLE
                } else {
                    itemBinding.readBookImg.visibility = View.INVISIBLE
                }

            } else if (listItem is SeriesDTO) {
                val seriesDTO = listItem
                drawAdapterSeries(itemBinding, seriesDTO, null)
                drawCheckedImage(itemBinding.gridCheckIcon, seriesDTO)

                if(pref.isReadBookYn!! && seriesDTO.isLastRead!!){
                    itemBinding.readBookImg.visibility = View.VISIBLE
                } else {
                    itemBinding.readBookImg.visibility = View.INVISIBLE
                }

            } else  if (listItem is PendingDTO) {

                // A page marker hides the cover frame and shows the pending layout. For a marker
                // at position 0, the text uses pageNum. For a marker at any other position it uses
                // pageNum + 2; with pageNum 3, the top marker reads 3 and a lower one reads 5.
                val listPageInfo = bookShelfActivity.listPageInfo
                itemBinding.gridImgFrame.visibility = View.GONE
                if (position == 0) {
                    itemBinding.gridListPenddingText.text = listPageInfo!!.pageNum.toString() + "페이지 " + bookShelfActivity.getString(R.string.list_pending)

                } else {
                    itemBinding.gridListPenddingText.text = (listPageInfo!!.pageNum + 2).toString() + "페이지 " + bookShelfActivity.getString(R.string.list_pending)
                }
                itemBinding.gridListPendingLayout.visibility = View.VISIBLE

                // The pending layout gets its own click listener because the grid click layout may
                // not receive taps while the frame is hidden. Both listeners lead to the same
                // paging logic in onListItemClick.
                itemBinding.gridListPendingLayout.setOnClickListener {
                    onListItemClick(listItem)
                }
            }
        }
    }


}
