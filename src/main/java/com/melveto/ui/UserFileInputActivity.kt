/*
 * Lets the user browse device storage and either import an EPUB into the library or hand a path
 * back to the caller. onCreate takes an optional start directory from the "path" extra, fills
 * fileList through initFileList and binds it to the list view. A tap on a directory or ".."
 * replaces currPath, refills fileList and notifies the adapter, while a tap on a file goes to
 * insertUserFile. The EPUB's metadata becomes a DownloadDTO that is registered with the library
 * manager, and a cover JPEG is either copied from the EPUB or drawn as text. The adapter renders
 * fileList itself, so every refill must be followed by notifyDataSetChanged.
 */
package com.melveto.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.databinding.ActivityUserfileInputBinding
import com.melveto.epub.EpubZipReader
import com.melveto.mylibrary.dto.DownloadDTO

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.util.Collections
import java.util.Date
import java.util.Locale

class UserFileInputActivity() : AppCompatActivity(), AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener {
    private lateinit var binding: ActivityUserfileInputBinding
    /**
     * The adapter wraps this same instance, so it is always cleared and refilled in place and
     * never reassigned.
     */
    private lateinit var fileList: ArrayList<String>
    /**
     * Directory being listed. It stays null until it is set from the intent extra or, in
     * initFileList, from the external storage root.
     */
    private var currPath: File? = null
    private lateinit var adapter: FileListAdapter

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserfileInputBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 외부 저장소 권한 확인
        StoragePermission.verifyStoragePermissions(this)

        // 파일 목록 초기화
        fileList = ArrayList()
        // A missing or empty extra leaves currPath null, and initFileList then starts at the
        // external storage root.
        val basePath = getIntent().getStringExtra("path")
        if (!basePath.isNullOrEmpty()) {
            currPath = File(basePath)
        }
        initFileList()
        adapter = FileListAdapter(this, android.R.layout.simple_list_item_1, fileList)
        binding.fileList.setAdapter(adapter)
        binding.fileList.setOnItemClickListener(this)
        binding.fileList.setOnItemLongClickListener(this)

    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // From Android R on, the outcome is read from isExternalStorageManager rather than
            // grantResults, and the activity closes when access is missing.
            StoragePermission.REQUEST_EXTERNAL_STORAGE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    BookPlayer.showToast(this, "권한이 승인되지 않았습니다.", 0)
                    finish()
                }
            } else {
                // On older versions only the first grant result is checked. On success the listing
                // is rebuilt now that storage may be read.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initFileList()
                    adapter.notifyDataSetChanged()
                } else {
                    BookPlayer.showToast(this, "권한이 승인되지 않았습니다.", 0)
                    finish()
                }
            }
        }
    }

    private fun insertUserFile(filePath: String) {
        // Any other selected file is ignored without feedback.
        if (filePath.endsWith(".epub")) {
            val epubExt = ".epub"
            var userFileNameFull: String
            // Example: "/sdcard/books/MyLongBookName.epub" yields "MyLongBookName" (the text after
            // the last '/' and before ".epub"), which is then cut to "MyLongBoo".
            var nameBeginIdx = filePath.lastIndexOf("/")
            if (nameBeginIdx == -1) {
                userFileNameFull = filePath.substring(0, filePath.lastIndexOf(epubExt))
            } else {
                nameBeginIdx += 1
                val absPath: String = filePath.substring(0, nameBeginIdx)
                userFileNameFull = filePath.substring(nameBeginIdx, filePath.lastIndexOf(epubExt))
            }
            //userbook+파일명으로 만들기
            //userFileNameFull은 확장자를 제외한 순수한 이름
            if (userFileNameFull.length > 9) {
                // The cut name serves as both book_num and the cover file name.
                userFileNameFull = userFileNameFull.substring(0, 9)
            }
            // Any failure while reading the EPUB or saving it is printed and reported with a
            // toast, and the picker stays open. The EPUB is closed again either way.
            var epubReader: EpubZipReader? = null
            try {
                epubReader = EpubZipReader(filePath)
                //DB에 저장하기
                val aBook = DownloadDTO()
                aBook.service_type = 12 //유저의 개인도서
                aBook.user_num = "userbook"
                aBook.book_num = userFileNameFull
                aBook.split_num = "00"
                aBook.file_type = "U" //user file
                // For example "MyLongBoo/Some Title": the cut file name, a slash, then the EPUB's
                // own title.
                aBook.title = "${userFileNameFull}/${epubReader.title}"
                aBook.author = epubReader.creator
                aBook.publisher = epubReader.publisher
                aBook.download_time = BookPlayer.dateString(Date())
                aBook.file_name = filePath
                aBook.download_yn = "Y" //파일이 존재하므로 Y임
                val downloadInfoList: ArrayList<DownloadDTO> = arrayListOf(aBook)

                //MAIN화면에 반영하기
                BookPlayer.instance.myLibraryManager!!.addMyLibrary(downloadInfoList)
                // It receives the same DTO right after addMyLibrary. A null manager fails the
                // non-null assertion, and the catch below reports that failure.
                BookPlayer.instance.myLibraryManager!!.updateDownloadTimeAndFilePath(aBook)
                //커버이미지 저장하기
                saveCoverImage(userFileNameFull, epubReader)
                BookPlayer.showToast(this, "EPUB 파일을 추가하였습니다.", 0)
                // The picker closes only after the book and its cover are saved.
                finish()
            } catch (ex: Exception) {
                ex.printStackTrace()
                BookPlayer.showToast(this, "EPUB 파일을 추가하지 못했습니다.", 0)
            } finally {
                epubReader?.close()
            }

        }
    }

    /**
     * Writes "<bookNum>.jpg" into defaultBookImgPath. The EPUB's cover bytes are copied unchanged
     * when both the cover path and its stream exist, and otherwise a text cover is drawn.
     * IOExceptions reach insertUserFile's catch.
     */
    @Throws(IOException::class)
    private fun saveCoverImage(bookNum: String, epubReader: EpubZipReader) {
        val destPath = BookPlayer.instance.appEnvironment!!.defaultBookImgPath
        val coverFileName = "$bookNum.jpg"
        val destFile = File(destPath, coverFileName)

        //epub의 커버이미지 경로
        val coverPath = epubReader.coverImage
        if (coverPath == null) {
            //커버가 없으면 책 번호와 제목으로 그림을 만든다
            saveTextCoverImage(bookNum, epubReader.title, destFile)
            return
        }

        val `is` = epubReader.readFile(coverPath)
        //epub에 커버가 존재하지 않음
        if (`is` == null) {
            saveTextCoverImage(bookNum, epubReader.title, destFile)
            return
        }
        var os: FileOutputStream? = null
        try {
            val buf = ByteArray(1024)
            os = FileOutputStream(destFile)
            var len: Int
            // Copies in 1024-byte chunks until read returns -1.
            while (`is`.read(buf, 0, buf.size).also { len = it } != -1) {
                os.write(buf, 0, len)
            }
            // These closes cover the success path, and the finally block closes again when the
            // copy throws.
            `is`.close()
            os.flush()
            os.close()
        } finally {
            `is`.close()
            os?.close()
        }
    }

    /**
     * Draws a 150x220 white bitmap with 20px black anti-aliased text and saves it as a JPEG at
     * quality 80, replacing any existing file.
     */
    @Throws(IOException::class)
    private fun saveTextCoverImage(bookNum: String, title: String?, destFile: File) {
        val bwidth = 150
        val bheight = 220
        //비트맵 생성
        val bitmap = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas()
        canvas.setBitmap(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint()
        paint.color = Color.BLACK
        paint.isAntiAlias = true
        paint.textSize = 20f
        //일단 책 번호를 draw하고 위치를 구한다.
        val pos = drawTextCenter(canvas, paint, Rect(0, 60, bwidth, bheight), bookNum)
        drawTextCenter(canvas, paint, Rect(0, pos, bwidth, bheight), title)

        var stream: FileOutputStream? = null
        try {
            //파일로 저장한다.
            if (destFile.exists()) destFile.delete()
            stream = FileOutputStream(destFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        } finally {
            // Recycling in finally frees the pixels even when opening the file or compressing
            // fails.
            bitmap.recycle()
            stream?.close()
        }
    }

    /**
     * Draws text centred horizontally with rect.top as the first baseline, breaking between
     * characters when the text is wider than rect. Returns the baseline for the next line: the
     * start plus textSize for each drawn line. The x position uses only rect.width(), so centring
     * relies on rect.left being 0, as it is in both calls here.
     */
    private fun drawTextCenter(canvas: Canvas, paint: Paint, rect: Rect, text: String?): Int {
        var beginIndex = 0 //글자 찍기 시작위치 (인덱스)
        var endIndex: Int //글자 찍기 끝의 위치 (인덱스)
        var startY = rect.top //시작y좌표 받아옴
        val totalWidth = paint.measureText(text) //전체글자의 길이 구함

        //전체글자 길이가 쓰여질 내부 사각형보다 크다면
        if (totalWidth > rect.width()) {
            //글자하나씩 저장하는 배열의 사이즈 선언
            val widths = FloatArray(text!!.length)
            //배열에 글자 각각의 length 저장함...each의 개념
            paint.getTextWidths(text, 0, text.length, widths)
            val length = text.length
            while (beginIndex < length) {
                var sumWidth = 0f//누적된 글자폭의 변수 초기화
                //정해진 내부사각형 폭보다 계속 누적해서 쌓이며 글자폭을 누적시키며 오버플로우 된 index를 찾음
                endIndex = beginIndex
                while (endIndex < length) {
                    // A character joins the line only while the running width stays strictly below
                    // rect.width(). Example with width 150 and 20px characters: seven characters
                    // give 140, and the eighth would reach 160. Characters 0 to 6 are drawn at
                    // x=(150-140)/2=5, and the next line starts at index 7.
                    if (!(widths[endIndex] + sumWidth < rect.width())) {
                        //내부사각형 길이 아웃값을 감지해서 글자를 찍기 시작한다.
                        canvas.drawText(
                            text,
                            beginIndex,
                            endIndex,
                            (rect.width() - sumWidth) / 2,
                            startY.toFloat(),
                            paint
                        )
                        startY += paint.textSize.toInt() //한줄씩 내려간다.
                        break
                    }
                    sumWidth += widths[endIndex]
                    endIndex += 1
                }
                // The inner loop ran past the end, so the remaining characters form the last line.
                if (endIndex == length) {//index가 끝까지 찾음(text의 길이)
                    canvas.drawText(text, beginIndex, length, (rect.width() - sumWidth) / 2, startY.toFloat(), paint)
                    startY += paint.textSize.toInt()
                }
                beginIndex = endIndex//다음 줄을 찍기 시작한다.
            }
            return startY
        }
        // The whole text fits, so it is drawn as a single line.
        canvas.drawText(text!!, (rect.width() - totalWidth) / 2, startY.toFloat(), paint)
        return startY + paint.textSize.toInt()
    }

    /**
     * Rebuilds fileList for currPath. With no currPath and unmounted external storage, the list is
     * left empty and the path label is not touched.
     */
    private fun initFileList() {
        fileList.clear()
        if (currPath == null) {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                return
            }
            currPath = Environment.getExternalStorageDirectory()
        }

        binding.path.setText(currPath!!.getAbsolutePath())

        // list() yields null for an unreadable path or a non-directory. In that case even ".." is
        // not added.
        val files: Array<String>? = currPath!!.list()
        if (files != null) {
            fileList.add("..")
            for (f in files) {
                fileList.add(f)
            }
        }
        // ".." is sorted along with the rest. It comes first only when no name starts with a
        // character ordered below '.', such as '-' or '!'.
        UserFileInputActivity.Companion.sortFileName(fileList)
    }

    /**
     * Returns the current directory with action "file" and result code 3, the same form
     * onItemLongClick uses for a chosen entry.
     */
    private fun selectFolder() {
        val result: Intent = Intent()
        result.setAction("file")
        result.putExtra("file", currPath!!.getAbsolutePath())
        setResult(3, result)
        finish()
    }

    private fun openNewFileInputDialog() {
        val alert: AlertDialog.Builder = AlertDialog.Builder(this)
        alert.setTitle("파일생성")
        alert.setMessage("새롭게 만들 파일 이름을 입력해 주세요.")

        val nameInput: EditText = EditText(this)
        alert.setView(nameInput)
        //ok button listener
        alert.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
            val newName: String = nameInput.getText().toString()
            // The typed name is passed unchecked and is resolved against currPath.
            createNewFile(newName)
        });
        //Cancel button listener
        alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> })
        alert.show()
    }

    /**
     * Creates an empty file only if none exists, then refreshes the listing. Any Throwable is
     * shown in an error dialog instead of closing the activity.
     */
    private fun createNewFile(fi: String) {
        try {
            val f: File = File(currPath, fi)
            if (!f.exists()) f.createNewFile()
            initFileList()
            adapter.notifyDataSetChanged()
        } catch (e: Throwable) {
            errorAndContinue(this, e)
        }
    }

    /**
     * Renders each entry as a single line of text, reusing convertView when the list view supplies
     * one.
     */
    private inner class FileListAdapter(
        context: Context,
        resource: Int,
        objects: ArrayList<String>
    ) :
        ArrayAdapter<String>(context, resource, objects) {
        private val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView: View? = convertView
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null)
            }
            val tv = convertView!!.findViewById<TextView>(android.R.id.text1)!!
            // Reads the outer fileList, which is the same list that was passed in as objects.
            tv.setText(fileList[position])
            return convertView
        }
    }

    public override fun onItemClick(
        parent: AdapterView<*>?,
        view: View,
        position: Int,
        id: Long
    ) {
        val fn: String = fileList[position]
        var f: File? = null
        if (".." == fn) {
            // At the root getParentFile returns null. initFileList then treats the null currPath
            // as unset and jumps to the external storage root, if it is mounted.
            f = currPath!!.getParentFile()
        } else {
            f = File(currPath, fn)
            // Any non-directory is handed to insertUserFile, which closes the activity once the
            // book is added.
            if (!f.isDirectory()) {
                //파일을 선택한 경우,
                val selectPath = f.absolutePath
                insertUserFile(selectPath)
                return
            }
        }
        // Only directories and ".." reach this point. They become the new listing.
        currPath = f
        initFileList()
        adapter.notifyDataSetChanged()
    }

    public override fun onItemLongClick(
        parent: AdapterView<*>?,
        view: View,
        position: Int,
        id: Long
    ): Boolean {
        // A long press on ".." moves up just as a tap does. Any other entry, file or directory, is
        // returned to the caller instead.
        val fn: String = fileList.get(position)
        if ("..".equals(fn)) {
            // A null parent at the root falls back to the external storage root in initFileList.
            currPath = currPath!!.getParentFile()
            initFileList()
            adapter.notifyDataSetChanged()
            return true
        }
        val f: File = File(currPath, fn)
        val result: Intent = Intent()
        result.setAction("file")
        result.putExtra("file", f.getAbsolutePath())
        setResult(3, result)
        finish()
        return true
    }

    /**
     * Orders names case-insensitively by comparing their upper-case forms in the device's default
     * locale.
     */
    class FileComparator : Comparator<String> {
        public override fun compare(
            lhs: String,
            rhs: String
        ): Int {
            return lhs.uppercase(Locale.getDefault()).compareTo(
                rhs.uppercase(Locale.getDefault())
            )
        }

        companion object {
            /**
             * A single shared comparator; it keeps no state, so reusing it is enough.
             */
            val instance: FileComparator = FileComparator()
        }
    }

    companion object {
        fun sortFileName(fileArray: ArrayList<String>) {
            Collections.sort(fileArray, FileComparator.instance)
        }

        /**
         * Captures the full stack trace as text and shows it in a dialog with a single "확인"
         * button. A null ctx fails the non-null assertion.
         */
        fun errorAndContinue(ctx: Context?, t: Throwable) {
            val msg = ByteArrayOutputStream(200)
            t.printStackTrace(PrintStream(msg))
            val alert: AlertDialog.Builder = AlertDialog.Builder(ctx!!)
            alert.setTitle("App 에러 발생")
            try {
                // If the charset were rejected, the dialog would show only its title.
                alert.setMessage(msg.toString("utf-8"))
            } catch (_: UnsupportedEncodingException) {
            }

            //ok button listener
            alert.setPositiveButton("확인", DialogInterface.OnClickListener { dialog, which -> })
            alert.show()
        }
    }
}
