/*
 * Fetches one book's read-info records from the server as XML and reconciles them with the local
 * library and, when one is open, with the displayed EPUB document. process() picks the member,
 * book, split and file-type keys, taking them from the download record or from its serial or
 * series entry depending on service_type. download() then requests the list, and findString()
 * parses each row into readList. mergeReadInfo() deletes, inserts and updates local records and
 * mirrors those changes as scraps. The keys filled by process() are shared by every later step, so
 * the calls must run in that order.
 */
package com.melveto.hyoyeon.manage

import android.graphics.Color
import com.melveto.bookplayer.BookPlayer
import com.melveto.hyoyeon.job.UrlGet
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.dsg.openoz.xml.XPathReader
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Node

class DownloadReadInfo(
    private val download_id: Long,
    private val sub_id: Long
) : UrlGet() {
    /**
     * Stays false when the network is down or any step throws, so the caller keeps the queued job;
     * set true when there is nothing to sync or the response was parsed.
     */
    var isSuccess = false
    /**
     * Receives the return value of findString after each download.
     */
    var error_num: String? = null

    private var mylibrary: MyLibraryManager? = null
    private var book_num: String? = null
    private var split_num: String? = null
    private var file_type: String? = null
    private var member_num: String? = null
    /**
     * Rows parsed from the server response, in document order; mergeReadInfo matches them against
     * local records by upload_id.
     */
    private val readList = ArrayList<ReadInfoDTO>()

    fun process() {
        // Offline it returns at once with isSuccess still false, so nothing is read and the job is
        // not treated as done.
        val isNetwork = BookPlayer.getInstance().isConnectedNetwork
        if (!isNetwork) {
            return
        }
        mylibrary = BookPlayer.getInstance().myLibraryManager
        val download = mylibrary!!.getBook(download_id)
        // A book no longer in the library has nothing to sync, so this counts as success and lets
        // the job be removed.
        if (download == null) {
            isSuccess = true
            return
        }
        when (download.service_type) {
            // For service type 2 the book number and user come from the download record, but split
            // and file type come from the serial entry for sub_id; a missing serial ends the job
            // as successful.
            2 -> {
                val serial = mylibrary!!.getSerial(sub_id)
                if (serial != null) {
                    book_num = download.book_num
                    split_num = serial.split_num
                    file_type = serial.file_type
                    member_num = download.user_num
                } else {
                    isSuccess = true
                    return
                }
            }
            // These service types end successfully without any request.
            3, 4, 5, 11, 12 -> {
                isSuccess = true
                return
            }
            // Types 8 and 9 take all four keys from the series entry for sub_id, and a missing
            // entry also counts as success.
            8, 9 -> {
                val series = mylibrary!!.getSeries(sub_id)
                if (series != null) {
                    book_num = series.book_num
                    split_num = series.split_num
                    file_type = series.file_type
                    member_num = series.user_num
                } else {
                    isSuccess = true
                    return
                }
            }
            else -> {
                book_num = download.book_num
                split_num = download.split_num
                file_type = download.file_type
                member_num = download.user_num
            }
        }

        // Any exception from the request, parsing or merging, including the non-null assertions on
        // missing attributes, sets isSuccess back to false.
        try {
            download()
            if (isSuccess) {
                mergeReadInfo()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            isSuccess = false
        }
    }

    private fun download() {
        val serverUrl = StringBuilder()
        serverUrl.append("https://www.melveto.com/xml/member_book_file_list.asp?")
            .append(makeUrlParam())
        // A null response fails the assertion below, and process reports failure.
        val ret = this.get(serverUrl.toString())
        error_num = findString(ret!!)
        // Success is set only after parsing has finished, which is what lets process go on to
        // mergeReadInfo.
        isSuccess = true
    }

    /**
     * Builds the query in the order member, book, split, file type, with values appended as they
     * are and no URL encoding.
     */
    private fun makeUrlParam(): String {
        val param = StringBuilder()
        param.append("member_num=").append(member_num)
            .append("&book_num=").append(book_num)
            .append("&split_num=").append(split_num)
            .append("&file_type=").append(file_type)
        return param.toString()
    }

    /**
     * Walks the direct children of /root, turns each row element's attributes into a ReadInfoDTO
     * and appends it to readList; a response with no root node adds nothing. Both exits return an
     * empty string.
     */
    private fun findString(ret: String): String {
        val reader = XPathReader(ret)
        val rowList =
            reader.read("/root", XPathConstants.NODE) as Node? ?: return ""
        val rowChild = rowList.childNodes
        val childLen = rowChild.length
        for (i in 0 until childLen) {
            val childNode = rowChild.item(i)
            if (null != childNode && "row" == childNode.nodeName) {
                var num: String? = null
                var scrap_date: String? = null
                var file_name: String? = null
                var start_index: String? = null
                var end_index: String? = null
                var scrapFlag: String? = null
                var pen_color: String? = null
                var memo: String? = null
                var ratio: String? = null
                var scrap_title: String? = null
                val attrs = childNode.attributes
                val attrLen = attrs.length
                for (j in 0 until attrLen) {
                    val attr = attrs.item(j)
                    // Items whose nodeType is not 2 are skipped.
                    if (attr.nodeType.toInt() != 2) {
                        continue
                    }
                    when {
                        "num" == attr.nodeName -> num = attr.textContent
                        "scrap_date" == attr.nodeName -> scrap_date =
                            attr.textContent
                        "scrap_title" == attr.nodeName -> scrap_title =
                            attr.textContent
                        "file_name" == attr.nodeName -> file_name =
                            attr.textContent
                        "start_index" == attr.nodeName -> start_index =
                            attr.textContent
                        "end_index" == attr.nodeName -> end_index =
                            attr.textContent
                        "scrapFlag" == attr.nodeName -> scrapFlag =
                            attr.textContent
                        "pen_color" == attr.nodeName -> pen_color =
                            attr.textContent
                        "memo" == attr.nodeName -> memo = attr.textContent
                        "OS_info" == attr.nodeName -> attr.textContent
                        "deviceKey" == attr.nodeName -> attr.textContent
                        "device_name" == attr.nodeName -> attr.textContent
                        "ratio" == attr.nodeName -> ratio =
                            attr.textContent
                    }
                }
                // Rows without a num are dropped, since num becomes the upload_id that merging
                // matches on.
                if (num == null || num.isEmpty()) {
                    continue
                }
                val readInfoDTO = ReadInfoDTO()
                readInfoDTO.book_num = book_num
                readInfoDTO.split_num = split_num
                readInfoDTO.file_type = file_type
                if (scrapFlag != null) {
                    // Only the flags "0" to "3" set info_type; any other value leaves the DTO's
                    // default in place.
                    when (scrapFlag) {
                        "0" -> readInfoDTO.info_type = 0
                        "1" -> readInfoDTO.info_type = 1
                        "2" -> readInfoDTO.info_type = 2
                        "3" -> readInfoDTO.info_type = 3
                    }
                }
                // A missing scrap_date reaches convertISOtime as null and fails the whole job.
                readInfoDTO.mark_time = convertISOtime(scrap_date)
                readInfoDTO.content = file_name
                // start_index is required. A missing value makes the whole job fail. Audio positions
                // travel in seconds and are kept in milliseconds.
                readInfoDTO.mark_position = start_index!!.toLong() * if (FileFormat.isAudio(file_type)) 1000 else 1
                // Only info types 2 and 3 carry an end position and a pen color; for these,
                // end_index is required, and a missing one fails the job.
                if (readInfoDTO.info_type == 2
                    || readInfoDTO.info_type == 3
                ) {
                    readInfoDTO.mark_position_end =
                        end_index!!.toLong()
                    if (pen_color != null) {
                        // Pen codes "0" to "4" map to fixed packed color ints; other codes leave
                        // color unchanged.
                        when (pen_color) {
                            "0" -> readInfoDTO.color = 1207959296
                            "1" -> readInfoDTO.color = 1206787108
                            "2" -> readInfoDTO.color = 1702675830
                            "3" -> readInfoDTO.color = 1694528188
                            "4" -> readInfoDTO.color = 1701195153
                        }
                    }
                }
                readInfoDTO.mark_string = scrap_title
                readInfoDTO.mark_progress = ratio
                // A num that is not numeric throws here and fails the job.
                readInfoDTO.upload_id = num.toLong()
                readInfoDTO.memo = memo
                readList.add(readInfoDTO)
            }
        }
        return ""
    }

    /**
     * Reconciles readList with the local store first, then applies the same changes to the open
     * EPUB document.
     */
    private fun mergeReadInfo() {
        // The returned records are later passed to removeScrap, so they must be kept until the
        // document step.
        val del = mylibrary!!.deleteReadInfoNotIncludeUploadId(
            book_num,
            split_num,
            file_type,
            readList,
            false
        )
        val exists = mylibrary!!.selectReadInfo(book_num, split_num, file_type)
        val newReadList = ArrayList<ReadInfoDTO>()
        val modifyReadList = ArrayList<ReadInfoDTO>()
        if (exists != null) {
            for (item in readList) {
                // Status codes: -1 skip, 0 new, 1 unchanged, 2 changed.
                var status = -1
                // Type 0 rows are never written locally, whether or not a match exists.
                if (item.info_type == 0) {
                    status = -1
                } else {
                    // A match by upload_id copies the local id onto the row so updateReadInfo
                    // targets the existing record. The row counts as unchanged only when both
                    // info_type and mark_time agree; for example, the same upload_id and type with
                    // a different mark_time gives status 2.
                    val result = isExistsUploadId(exists, item)
                    status = if (result != null) {
                        item.id = result.id
                        if (item.info_type == result.info_type
                            && item.mark_time == result.mark_time
                        ) {
                            1
                        } else {
                            2
                        }
                    } else {
                        0
                    }
                }
                when (status) {
                    -1 -> continue
                    0 -> {
                        item.isDeleted = false
                        item.isUploaded = true
                        newReadList.add(item)
                    }
                    1 -> {}
                    2 -> {
                        item.isDeleted = false
                        item.isUploaded = true
                        modifyReadList.add(item)
                    }
                }
            }
        } else {
            // With no local records at all, every row whose type is not 0 is new.
            for (item in readList) {
                if (item.info_type != 0) {
                    item.isDeleted = false
                    item.isUploaded = true
                    newReadList.add(item)
                }
            }
        }
        // Both calls run even when their lists are empty.
        mylibrary!!.insertReadInfo(newReadList)
        mylibrary!!.updateReadInfo(modifyReadList)
        // The document step is skipped when no EPUB is open; the local store is already updated by
        // this point.
        val doc = BookPlayer.getInstance().epubDocument
        if (doc != null) {
            if (del != null) {
                for (item in del) {
                    // Records without content change the store but never reach the document.
                    if (item.content != null) {
                        doc.removeScrap(
                            item.content!!,
                            item.mark_position,
                            item.mark_position_end
                        )
                    }
                }
            }
            for (newItem in newReadList) {
                if (newItem.content != null) {
                    // The fifth argument is 1 only when the color equals argb(101, 102, 45, 145),
                    // otherwise 0.
                    doc.addScrap(
                        newItem.content, newItem.mark_position,
                        newItem.mark_position_end, newItem.info_type,
                        if (newItem.color == Color.argb(101, 102, 45, 145)) 1 else 0,
                        newItem.color
                    )
                }
            }
            for (item in modifyReadList) {
                if (item.content != null) {
                    doc.modifyScrap(
                        item.content!!,
                        item.mark_position,
                        item.mark_position_end,
                        if (item.color == Color.argb(101, 102, 45, 145)) 1 else 0,
                        item.color
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Turns an ISO-style timestamp into "date time" form. For input longer than 10 characters
         * it keeps the first 10, drops the character at index 10 and appends the rest after a
         * space, so 19 characters give 19. Shorter input comes back unchanged, and null throws.
         */
        fun convertISOtime(time: String?): String {
            var time = time!!
            if (time.length > 10) {
                val date = time.substring(0, 10)
                val hour = time.substring(11)
                time = "$date $hour"
            }
            return time
        }

        /**
         * Linear scan that returns the first local record with the same upload_id, or null.
         */
        fun isExistsUploadId(exists: ArrayList<ReadInfoDTO>, item: ReadInfoDTO): ReadInfoDTO? {
            for (existsItem in exists) {
                if (existsItem.upload_id == item.upload_id) {
                    return existsItem
                }
            }
            return null
        }
    }
}
