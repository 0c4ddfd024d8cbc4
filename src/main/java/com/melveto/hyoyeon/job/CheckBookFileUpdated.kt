/*
 * Builds the server address of one purchased book file once, in the constructor, and later
 * compares that file's Last-Modified header with a stored download time. The address is kept in
 * page. It stays null when book_num is null, when no extension is found for file_name, or when the
 * format code matches none of the listed hosts. In those cases isUpdated returns false without any
 * request.
 */
package com.melveto.hyoyeon.job

import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.FileFormat
import java.io.IOException

/**
 * 구매한 책의 업데이트가 있는지 확인한다.
 */
class CheckBookFileUpdated(book_num: String?, split_num: String?, file_name: String?) : UrlGet() {
    private var page: String? = null

    init { run {
        if (book_num == null) {
            return@run
        }

        val ext = FileFormat.findExt(file_name)
        if (ext == null || ext.isEmpty()) {
            return@run
        }

        // Book numbers starting with se or sf use one fixed host with a book_num folder. The file
        // name is book_num, split_num and the extension joined with no separator.
        if (book_num.startsWith("se") || book_num.startsWith("sf")) {
            page = "https://serial.bookshop.example/$book_num/${book_num}${split_num}${ext}"
        } else {
            // 파일 포맷 코드별 다운로드 서버
            when(FileFormat.getFileFormatByFileName(file_name)){
                3 -> {
                    page = "https://epb.bookshop.example/"
                }
                5 -> {
                    page = "https://bcb.bookshop.example/"
                }
                10 -> {
                    page = "https://aud.bookshop.example/"
                }
                8 -> {
                    page = "https://bpdf.bookshop.example/"
                }
                7 -> {
                    page = "https://kpc.bookshop.example/"
                }
                15 -> {
                    page = "https://mkpc.bookshop.example/"
                }
                12 -> {
                    page = "https://bzip.bookshop.example/"
                }
            }
            // This runs only when a format code picked a host. The first four characters of
            // book_num become one folder and the rest another, so book_num 20231234 gives
            // 2023/1234/. book_num needs at least four characters here, or substring throws.
            page?.let {
                val year = book_num.substring(0..3)
                val config = book_num.substring(4)
                page = "${it}${year}/${config}/${book_num}${split_num}${FileFormat.findExt(file_name)}"
            }
        }
    } }

    @Throws(IOException::class)
    fun isUpdated(download_time: String?): Boolean {
        if(download_time.isNullOrEmpty() || page == null){
            return false
        }

        // The header name is passed to readResponse. A null result means no comparison can be
        // made, and it is reported as not updated.
        val gmt_time = readResponse(page!!, "last-modified") ?: return false
        val gmt_time1 = gmt_time.replace(" GMT", "")

        return try {
            // This is true only when the server time is strictly later than download_time. Any
            // parse failure is printed and treated as not updated.
            val diff = BookPlayer.GMT_DF.parse(gmt_time1)!!.after(BookPlayer.dateFormat.parse(download_time))
            diff
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
