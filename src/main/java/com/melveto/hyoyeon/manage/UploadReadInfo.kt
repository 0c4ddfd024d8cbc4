/*
 * Synchronises one locally stored reading record, keyed by readinfo_id, with the server. process()
 * loads the record and finds the member number through the book's service type. It then calls
 * either delete() or upload(). Both build their query with makeUrlParam(), send it through the
 * inherited UrlGet calls and parse the XML reply with findString(). Parsed values go into the
 * shared fields error_num and upload_id, and the outcome is left in isSuccess for reading after
 * process() returns.
 */
package com.melveto.hyoyeon.manage

import android.os.Build

import com.melveto.bookplayer.BookPlayer
import com.melveto.hyoyeon.job.UrlGet
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.ServiceType
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.dsg.openoz.xml.XPathReader

import java.io.IOException
import java.net.URLEncoder

import javax.xml.xpath.XPathConstants

import org.w3c.dom.Node

/**
 * readinfo_id selects the stored reading record; download_id selects the book used to find the
 * member number.
 */
class UploadReadInfo(private val readinfo_id: Long
                     , private val download_id: Long
) : UrlGet() {
    /**
     * Outcome of process(). It is also true when nothing needed sending, and false when offline or
     * after any caught exception.
     */
    var isSuccess = false
    var error_num: String? = null
    private var book_num: String? = null
    private var split_num: String? = null
    private var file_type: String? = null
    private var member_num: String? = null
    private var upload_id: String? = null

    /**
     * Runs synchronously with no return value. Being offline, having no record, or having a record
     * that is already uploaded and not deleted all end without a request. member_num is set only
     * by the service-type lookup below; when it stays empty, no request is sent but the local
     * record is still deleted or marked uploaded.
     */
    fun process() {
        if(BookPlayer.instance.isConnectedNetwork) {
            val myLibraryManager = BookPlayer.instance.getMyLibraryManager()!!

            val readInfoDTO = myLibraryManager.selectReadInfo(readinfo_id)
            if(readInfoDTO != null) {
                if(readInfoDTO.isDeleted || !readInfoDTO.isUploaded){
                    book_num = readInfoDTO.book_num
                    split_num = readInfoDTO.split_num
                    file_type = readInfoDTO.file_type

                    val bookDTO = myLibraryManager.getBook(download_id)
                    if (bookDTO != null) {
                        // Picks the source of the member number: the book itself for serials, the
                        // series row for series and packages, and the matching book file
                        // otherwise. B2C_BOOK, the rental and subscription types and unknown
                        // values all take the else branch.
                        when(bookDTO.service_type) {
                            ServiceType.B2C_SERIAL -> {
                                // split_num and file_type must be non-null here. This lookup sits
                                // outside the try blocks, so a null throws out of process().
                                val serialDTO = myLibraryManager.findSerial(bookDTO.id, split_num!!, file_type!!)
                                if (serialDTO != null) {
                                    member_num = bookDTO.user_num
                                }
                            }
                            // These types leave member_num null, so the record is handled only
                            // locally.
                            ServiceType.B2B_BOOK,
                            ServiceType.B2C_PREVIEW,
                            ServiceType.B2C_FREE,
                            ServiceType.B2B_PACKAGE,
                            ServiceType.USER_BOOK -> { }
                            ServiceType.B2C_SERIES,
                            ServiceType.B2C_PACKAGE -> {
                                val seriesDTO = myLibraryManager.findSeries(bookDTO.id, book_num, split_num, file_type)
                                if (seriesDTO != null) {
                                    member_num = seriesDTO.user_num
                                }
                            }
                            else -> {
                                val bookfileDTO = myLibraryManager.findBook(book_num, split_num, file_type)
                                if (bookfileDTO != null) {
                                    member_num = bookfileDTO.user_num
                                }
                            }
                        }
                    }

                    if(readInfoDTO.isDeleted){
                        try {
                            if(member_num.isNullOrEmpty()){
                                isSuccess = true
                            } else {
                                delete(readInfoDTO)
                            }
                            // Runs after delete() whatever error_num said. Only an exception skips
                            // it, and then the record stays in the table.
                            myLibraryManager.deleteReadInfo(readInfoDTO)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            isSuccess = false
                        }
                    } else if(!readInfoDTO.isUploaded){
                        try {
                            if (member_num.isNullOrEmpty()) {
                                isSuccess = true
                            } else {
                                upload(readInfoDTO)
                                // Clearing old_type means later makeUrlParam calls for this type-3
                                // record send scrapFlag=3 instead of the scrapFlag=2 plus
                                // migration=3 pair.
                                if(readInfoDTO.info_type == 3) {
                                    readInfoDTO.old_type = 0
                                }
                            }
                            // Set even when the server answered with a non-zero error_num. Only a
                            // thrown exception leaves isUploaded false.
                            readInfoDTO.isUploaded = true
                            myLibraryManager.updateReadInfoUploaded(readInfoDTO)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            isSuccess = false
                        }
                    }
                } else {
                    isSuccess = true
                }
            } else {
                isSuccess = true
            }
        } else {
            isSuccess = false
        }
    }

    @Throws(IOException::class)
    private fun upload(readInfoDTO : ReadInfoDTO) {
        var url = "https://www.shop.example/xml/member_book_file_input.asp?"
        url += makeUrlParam(readInfoDTO)

        if(readInfoDTO.mark_string != null) {
            url += "&scrap_title=" + URLEncoder.encode(readInfoDTO.mark_string, "utf-8")
        }

        if(readInfoDTO.memo != null) {
            url += "&memo=" + URLEncoder.encode(readInfoDTO.memo, "utf-8")
        }

        // Colors other than the five listed add no pen_color parameter, and info_type 0 never
        // sends one.
        if(readInfoDTO.info_type != 0) {
            // server pen color code for the stored highlight color
            when(readInfoDTO.color) {
                1207959296 -> { url += "&pen_color=0" }
                1206787108 -> { url += "&pen_color=1" }
                1702675830 -> { url += "&pen_color=2" }
                1694528188 -> { url += "&pen_color=3" }
                1701195153 -> { url += "&pen_color=4" }
            }
        }

        if(readInfoDTO.mark_progress != null) {
            // Appended without URL encoding, unlike the text fields above.
            url += "&ratio=" + readInfoDTO.mark_progress
        }

        val result = post(url)
        findString(result)

        // toLong() throws on non-numeric text, which process() catches as a failure.
        if(!upload_id.isNullOrEmpty()){
            readInfoDTO.upload_id = upload_id!!.toLong()
        }

        // error_num stays null if the reply has no such attribute, and that counts as failure.
        if ("0" == error_num) {
            isSuccess = true
        } else {
            isSuccess = false
        }
    }

    @Throws(IOException::class)
    private fun delete(readInfoDTO : ReadInfoDTO) {
        var url = "https://www.shop.example/xml/member_book_file_delete.asp?"
        url += makeUrlParam(readInfoDTO)

        val result = get(url)
        findString(result)

        if ("0" == error_num) {
            isSuccess = true
        } else {
            isSuccess = false
        }
    }

    /**
     * Builds the shared query string. member_num, book_num, split_num and file_type are inserted
     * without encoding, and a null value is written as the text null.
     */
    private fun makeUrlParam(readInfoDTO : ReadInfoDTO) : String{
        var data = "member_num=${member_num}"
        data += "&book_num=${book_num}"
        data += "&split_num=${split_num}"
        data += "&file_type=${file_type}"

        // An info_type outside 0..3 adds no scrapFlag.
        when(readInfoDTO.info_type) {
            1 -> {
                data += "&scrapFlag=1"
            }
            2 ->  {
                data += "&scrapFlag=2"
            }
            3 ->  {
                // A type-3 record whose old_type is still 2 is sent as type 2 with migration=3.
                // process() resets old_type to 0 after the upload.
                if(readInfoDTO.old_type == 2){
                    data += "&scrapFlag=2"
                    data += "&migration=3"
                } else {
                    data += "&scrapFlag=3"
                }
            }
            0 -> {
                data += "&scrapFlag=0"
            }
        }

        data += "&OS_info=android${BookPlayer.osVersion}"

        val preference = BookPlayer.instance.getPreference()!!
        // Dashes are stripped from the stored key. A null preference or key throws here, and
        // process() catches it.
        val deviceKey = preference.device_key!!.replace("-", "")
        data += "&deviceKey=${deviceKey}"
        data += "&device_name=${URLEncoder.encode(Build.MODEL, "utf-8")}"

        data += "&scrap_date=${Companion.convertISOTtime(readInfoDTO.mark_time)}"

        if (FileFormat.isEpub(file_type)) {
            if(readInfoDTO.content != null) {
                data += "&file_name=${URLEncoder.encode(readInfoDTO.content, "utf-8")}"
            }
        }

        if (FileFormat.isAudio(file_type)) {
            // Audio positions are divided by 1000 before sending, so 65000 becomes 65; other
            // formats send the position unchanged. end_index is never scaled.
            data += "&start_index=${readInfoDTO.mark_position / 1000}"
        } else {
            data += "&start_index=${readInfoDTO.mark_position}"
        }
        data += "&end_index=${readInfoDTO.mark_position_end}"

        return data
    }

    /**
     * Reads the attributes of the /root/row element in the XML reply: error_num goes to error_num
     * and num goes to upload_id. If the root or row is missing, both fields keep their previous
     * values.
     */
    private fun findString(ret: String) {
        val reader = XPathReader(ret)
        val selectNode = { exp: String -> reader.read(exp, XPathConstants.NODE) as Node? }

        val node = selectNode("/root")
        if (node != null) {
            val row = selectNode("/root/row")
            if(row != null) {
                val array = row.attributes
                for(i in 0 until array.length) {
                    val record = array.item(i)
                    val hasName = { name: String -> record.nodeType == Node.ATTRIBUTE_NODE && name == record.nodeName }

                    if (hasName("error_num")) {
                        error_num = record.getTextContent()
                    } else if(hasName("num")) {
                        upload_id = record.getTextContent()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Replaces the character at index 10 with T. For a 19-character input, the first 10
         * characters are kept, the 11th is dropped, and the rest follows the T. Inputs of 10
         * characters or fewer come back unchanged, and null throws.
         */
        fun convertISOTtime(time : String?) : String{
            var changed = time!!
            if(changed.length > 10) {
                val date = changed.substring(0, 10)
                val to = changed.substring(11)
                changed = "$date" + "T" +  "$to"
            }
            return changed
        }
    }
}
