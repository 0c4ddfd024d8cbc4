/*
 * Downloads cover images into local folders. The image size is chosen from the screen density, and
 * a transfer is skipped when a local file already matches the server's reported length. Book
 * covers and serial covers share bookImgFolder. Covers fetched from a given URL go under
 * bookImgFolderI, in a subfolder per expire_code. Each method checks its file names with
 * checkFileName before building a File. Each then runs connect, an optional download and
 * disconnect in the same try/finally shape, rethrowing non-IO exceptions as IOException.
 */
package com.melveto.hyoyeon.job

import com.melveto.util.CallbackIndicator
import com.melveto.util.Downloader
import java.io.File
import java.io.IOException

class BookImgDownloader(private val bookImgFolder: String, private val bookImgFolderI: String) {
    @Throws(IOException::class)
    private fun checkFileName(name: String?) {
        if (name != null && (name == "." || name == ".." || name.contains('/') || name.contains(File.separatorChar))) throw IOException("잘못된 파일 이름 입니다.")
    }

    @Throws(IOException::class)
    fun downloadBookImg(book_num: String?, density: Float, indicator: CallbackIndicator?) {
        // At least 9 characters are required, and the first 4 name the server-side folder.
        if (book_num == null || book_num.length < 9) throw IOException("잘못된 북넘 번호 입니다.")
        val folderName = book_num.substring(0, 4)
        var url = "https://bookimg.ebookstore.example/"
        // Example: book_num 123456789 with density 2.5 gives .../200/1234/123456789.jpg. At or
        // below 2 the size segment is 150, and above 3 it is 270.
        if (density <= 2f) url += "150/$folderName/$book_num.jpg" else if (density <= 3f) url += "200/$folderName/$book_num.jpg" else url += "270/$folderName/$book_num.jpg"
        checkFileName("$book_num.jpg")
        val FileBook = File(bookImgFolder, "$book_num.jpg")
        var downloader: Downloader? = null
        try {
            downloader = Downloader(url, FileBook, indicator)
            downloader.connect()
            // Skip the download when a file of the same size is already there
            if (FileBook.exists() && FileBook.length() == downloader.getContentLength()) {
            } else downloader.download()
        } catch (e: IOException) {
            e.printStackTrace()
            // IOExceptions pass through unchanged. Anything else is rewrapped, keeping only its
            // message.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            throw IOException(e.message)
        } finally {
            // disconnect runs even after a failed connect or download, as long as the Downloader
            // was constructed.
            if (downloader != null) downloader.disconnect()
        }
    }

    @Throws(IOException::class)
    fun downloadBookImgI(expire_code: String?, file_code: String, image_url: String?, indicator: CallbackIndicator?) {
        if (image_url == null || image_url.length == 0) throw IOException("표지 이미지 경로가 존재하지 않습니다.")
        if (expire_code == null) throw IOException("잘못된 파일 이름 입니다.")
        checkFileName(expire_code)
        val imgFolder = File(bookImgFolderI)
        // mkdir creates only one level, so the parent of bookImgFolderI must already exist.
        if (!imgFolder.exists()) imgFolder.mkdir()
        val codeFolder = File(bookImgFolderI, expire_code)
        if (!codeFolder.exists()) codeFolder.mkdir()
        val j = image_url.lastIndexOf(".")
        // Only download when the URL's last path segment carries an extension
        if (j > image_url.lastIndexOf("/")) {
            val ext = image_url.substring(j)
            checkFileName("$file_code$ext")
            val FileI = File(codeFolder, "$file_code$ext")
            var downloader: Downloader? = null
            try {
                downloader = Downloader(image_url, FileI, indicator)
                downloader.connect()
                if (FileI.exists() && FileI.length() == downloader.getContentLength()) {
                } else downloader.download()
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                throw IOException(e.message)
            } finally {
                if (downloader != null) downloader.disconnect()
            }
        }
    }

    @Throws(IOException::class)
    fun downloadSerialImg(book_num: String, density: Float, indicator: CallbackIndicator?) {
        var url = "https://serialimg.ebookstore.example/"
        // Uses the same density rule as downloadBookImg, but the URL has no folder segment and
        // book_num is not length-checked. For example, density 3 gives 200/book_num.jpg.
        if (density <= 2f) url += "150/$book_num.jpg" else if (density <= 3f) url += "200/$book_num.jpg" else url += "270/$book_num.jpg"
        checkFileName("$book_num.jpg")
        val FileBook = File(bookImgFolder, "$book_num.jpg")
        var downloader: Downloader? = null
        try {
            downloader = Downloader(url, FileBook, indicator)
            downloader.connect()
            if (FileBook.exists() && FileBook.length() == downloader.getContentLength()) {
            } else downloader.download()
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            throw IOException(e.message)
        } finally {
            if (downloader != null) downloader.disconnect()
        }
    }
}
