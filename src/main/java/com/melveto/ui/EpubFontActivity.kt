/*
 * Lets the user pick the reader font, download and unpack a bundled font pack, or import a TTF/OTF
 * file of their own. onCreate reads the saved choice through loadPreference, then inflateFontList
 * builds one row per font from the app environment's list. Tapping a row goes through changeFont,
 * which saves the file name and pushes it to an open EPUB document. The font pack download runs on
 * a plain Thread that tries a second source when the first fails, then unzips into app-private
 * storage. UI work from the worker is posted through postHandler, and both install paths end by
 * rebuilding the list and re-marking the checked row.
 */
package com.melveto.ui

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Font
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.RealPathUtil
import com.melveto.bookplayer.databinding.ActivityEpubFontBinding
import com.melveto.bookplayer.databinding.ViewerFontItemBinding
import com.melveto.bookplayer.databinding.ViewerFontKopubInstallBinding
import com.melveto.util.CallbackIndicator
import com.melveto.util.Downloader
import com.melveto.widget.SafeAlertDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlin.math.roundToInt

class EpubFontActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEpubFontBinding
    private lateinit var pref: Preference
    private lateinit var fontList: ArrayList<Font>
    /**
     * Set by loadPreference before any row exists; checkedFontName and viewerRefresh later read it
     * with !!.
     */
    private var font: Font? = null
    /**
     * True while a font pack download runs: installKopubFont returns early while it is set, the
     * dialog's cancel button clears it, and KopubDownload hands it back to the Downloader on every
     * progress report.
     */
    private var isContinueDownloadKopub = false
    /**
     * Created in installKopubFont before the worker thread starts, because every posted download
     * update dereferences it with !!.
     */
    private var downDialog: AlertDialog? = null

    /**
     * Built with no Looper argument inside onCreate, so it is tied to the main thread and posted
     * blocks may touch views.
     */
    private lateinit var postHandler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEpubFontBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The shared Preference must already exist when this screen opens, or the !! throws.
        pref = BookPlayer.instance.preference!!
        postHandler = Handler()

        // Must run before inflateFontList, because it fills fontList and font, which that method
        // reads.
        loadPreference()
        // These margin views are nullable bindings, so only those present in the current layout
        // close the screen.
        binding.top?.setOnClickListener { finish() }
        binding.bottom?.setOnClickListener { finish() }
        binding.left?.setOnClickListener { finish() }
        binding.right?.setOnClickListener { finish() }

        binding.viewerFontMenu.backBtn.setOnClickListener {
            // Only the back button sets result 11; the other ways out leave the default result.
            setResult(11)
            finish()
        }

        binding.viewerFontList.fontInstallGuide.setOnClickListener {
            openCustomFontPopup()
        }

        inflateFontList()
    }

    private fun openCustomFontPopup() {
        SafeAlertDialog(this)
            .setTitle(getString(R.string.fontManualInsert))
            .setMessage(getString(R.string.fontManualInsertDescription))
            .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> openDocument() }
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .show()
    }

    private fun openDocument() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        // Request code 18 is the value onActivityResult checks to start the copy task.
        startActivityForResult(intent, 18)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 18) {
            // A cancelled picker or a missing Uri ends in the import-failed toast, and no copy
            // task starts.
            if (resultCode == RESULT_OK && data != null && data.data != null) {
                CustomFontCopyTask().execute(data.data)
            } else {
                BookPlayer.showToast(this, getString(R.string.disable_import_data_font), 0)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    /**
     * Every close path, including the back button handler, goes through here and gets the
     * slide-out animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    private fun loadPreference() {
        val fontName = pref.fontName
        // Picks view type 3 while an EPUB document is loaded and 2 otherwise; the same rule recurs
        // wherever the list is rebuilt.
        val viewType = if (BookPlayer.instance.epubDocument != null) 3 else 2
        fontList = BookPlayer.instance.appEnvironment!!.getFontList(this, viewType)
        // With the EPUB's own CSS font family in use, the first list entry is selected, so the
        // list must not be empty here.
        if (BookPlayer.instance.epubDocument != null && pref.isUseCssFontFamily) {
            font = fontList[0]
            return
        }

        val originalFontName = getString(R.string.original_font)
        // The fontName preference holds a file name, as written by changeFont; the first entry
        // with that file name wins, so a duplicate later in the list is never selected.
        for (f in fontList) {
            // the original-font entry is never matched by file name
            if (f.fontName != originalFontName && f.fileName == fontName) {
                font = f
                break
            }
        }
        // No entry matched, for example when the saved file was removed, so the app default is
        // used.
        if (font == null) {
            font = BookPlayer.instance.epubDefaultFont
        }
    }

    /**
     * Only direct LinearLayout children that contain a checked view are touched; a row is marked
     * by comparing its title with the selected font's display name, so two fonts sharing a name
     * would both be checked.
     */
    private fun checkedFontName() {
        binding.viewerFontList.fontListLayout.let {
            for (i in 0 until it.childCount) {
                val child = it.getChildAt(i)
                if (child is LinearLayout) {
                    val title = child.findViewById<TextView>(androidx.media.R.id.text)
                    val check = child.findViewById<ImageView>(androidx.appcompat.R.id.checked)
                    val text = font!!.fontName
                    if (check != null) {
                        if (title!!.text == text) {
                            check.visibility = View.VISIBLE
                        } else {
                            check.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }
    }

    private fun inflateFontList() {
        // The lambda captures the loop variable, which shadows the font field, so each row passes
        // its own entry to changeFont.
        for (font in fontList) {
            val itemBinding = ViewerFontItemBinding.inflate(layoutInflater)
            itemBinding.text.text = font.fontName

            binding.viewerFontList.fontListLayout.addView(itemBinding.root)
            itemBinding.clickLayout.setOnClickListener {
                try {
                    changeFont(font)
                } catch (e: Exception) {
                    BookPlayer.showToast(this, font.fontName + "폰트 변경 실패", 0)
                }
            }
        }

        // The install row is appended after the fonts only until the pack is recorded as
        // installed; all three of its views call installKopubFont, which ignores taps while a
        // download runs.
        if (!pref.isInstalledKopubFonts) {
            val itemBinding = ViewerFontKopubInstallBinding.inflate(layoutInflater)
            binding.viewerFontList.fontListLayout.addView(itemBinding.root)
            itemBinding.kopubFontInstallLayout.setOnClickListener { installKopubFont() }
            itemBinding.kopubInstallBtn.setOnClickListener { installKopubFont() }
            itemBinding.downloadBtn.setOnClickListener { installKopubFont() }
        }

        checkedFontName()
    }

    /**
     * Saves first, then refreshes: the CSS flag changes only when an EPUB is open, turning on for
     * the original-font entry and off for any other. The preference stores the file name, which
     * loadPreference later matches on.
     */
    private fun changeFont(newFont: Font) {
        font = newFont
        if (BookPlayer.instance.epubDocument != null) {
            pref.isUseCssFontFamily = newFont.fontName == getString(R.string.original_font)
        }
        pref.fontName = font!!.fileName
        pref.save()
        checkedFontName()
        viewerRefresh()
    }

    /**
     * Does nothing beyond the saved preference unless both the EPUB viewer activity and its
     * document exist. The font file is registered through loadFont before changeFont applies it
     * with the stored size and line height, and the last argument is the negation of
     * isMustUseOnlyThisFont.
     */
    private fun viewerRefresh() {
        val instance = BookPlayer.instance
        val epub30ViewerActivity = instance.epub30ViewerActivity
        if (epub30ViewerActivity != null) {
            val epubDocument = instance.epubDocument
            if (epubDocument != null) {
                epubDocument.loadFont(font!!.fileName!!, instance.getFontFilePath(font!!.fileName!!)!!)
                epubDocument.changeFont(
                    font!!.fileName!!,
                    pref.fontSize!!,
                    pref.minLineHeight!!,
                    pref.isUseCssFontFamily,
                    !pref.isMustUseOnlyThisFont,
                )
                epub30ViewerActivity.settingChanged()
            }
        }
    }

    private fun installKopubFont() {
        if (isContinueDownloadKopub) return

        if (BookPlayer.instance.isConnectedNetwork) {
            // The dialog's only button is labelled cancel and just clears the flag; the running
            // thread sees this on its next progress report.
            val dialog = SafeAlertDialog(this)
                .setTitle(getString(R.string.kopubFontDownload))
                .setMessage(getString(R.string.downloading_progress0))
                .setPositiveButton(getString(R.string.cancel)) { _, _ -> isContinueDownloadKopub = false }
                .create()
            downDialog = dialog.alertDialog

            downDialog!!.show()
            // Back presses and outside taps cannot close it, so the button and the posted dismiss
            // calls are the only ways out.
            downDialog!!.setCancelable(false)
            downDialog!!.setCanceledOnTouchOutside(false)
            // Set before the thread starts, so a second tap arriving meanwhile is already ignored.
            isContinueDownloadKopub = true
            val thread: Thread = object : Thread() {
                override fun run() {
                    // The archive goes to the app's external downloads folder and is deleted once
                    // extraction finishes.
                    val fontZipFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "KOPUB_TTF_FONTS.zip")
                    var dowload: Downloader? = null

                    try {
                        // Any exception from the first source, whether in connecting, downloading
                        // or extracting, moves on to the second source; only a failure there
                        // reaches stopDownloadAndError.
                        try {
                            dowload = Downloader("https://files.example/file/KOPUB_TTF_FONTS.zip", fontZipFile, KopubDownload())
                            dowload.connect()
                            // Extraction and the installed flag follow only a download() that
                            // returns true and an archive that exists on disk.
                            if (dowload.download()) {
                                if (fontZipFile.exists()) {
                                    zipFileExtractFont(fontZipFile)
                                    pref.isInstalledKopubFonts = true
                                    pref.save()
                                }
                            }
                        } catch (e: Exception) {
                            // first source failed, retry with the mirror
                            try {
                                // The first connection is closed before the variable is reused for
                                // the second source.
                                dowload?.disconnect()
                                dowload = Downloader("https://mirror.example/fonts/KOPUB_TTF_FONTS.zip", fontZipFile, KopubDownload())
                                dowload.connect()
                                if (dowload.download()) {
                                    if (fontZipFile.exists()) {
                                        zipFileExtractFont(fontZipFile)
                                        pref.isInstalledKopubFonts = true
                                        pref.save()
                                    }
                                }
                            } catch (ex: Exception) {
                                stopDownloadAndError(ex)
                            }
                        }
                    } finally {
                        // Closes whichever downloader is current, the first or the second.
                        dowload?.disconnect()
                    }
                }
            }
            thread.start()
        } else {
            BookPlayer.showToast(this, getString(R.string.network_is_disconnected), 0)
        }
    }

    private fun stopDownloadAndError(e: Throwable) {
        // Runs on the main thread and clears the flag, so the install row can start a new attempt.
        postHandler.post {
            isContinueDownloadKopub = false
            downDialog!!.dismiss()
            BookPlayer.showToast(this, getString(R.string.kopubDownloadFail), 0)
        }
    }

    /**
     * Called on the worker thread: the first post switches the dialog to the install message and
     * hides the cancel button, the unzip runs on the worker, and the second post rebuilds the
     * list.
     */
    private fun zipFileExtractFont(zipFile: File) {
        postHandler.post {
            downDialog!!.setTitle(getString(R.string.kopubFontDownload))
            downDialog!!.setMessage(getString(R.string.font_install))
            downDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.GONE
        }

        writeZipEntry(zipFile)
        zipFile.delete()

        postHandler.post {
            downDialog!!.dismiss()
            // inflateFontList only appends, so the old rows must be cleared first or every font
            // would be listed twice.
            binding.viewerFontList.fontListLayout.removeAllViews()
            val viewType = if (BookPlayer.instance.epubDocument != null) 3 else 2
            fontList = BookPlayer.instance.appEnvironment!!.getFontList(this, viewType)
            inflateFontList()
            checkedFontName()
            binding.viewerFontList.fontListLayout.invalidate()
        }
    }

    @Throws(IOException::class)
    private fun writeZipEntry(zipFile: File) {
        // Every non-directory entry is written under its own entry name; closing the
        // ZipInputStream also closes the file stream beneath it.
        val fin = FileInputStream(zipFile)
        val zinput = ZipInputStream(fin)

        try {
            var entry = zinput.getNextEntry()
            while (entry != null) {
                if (!entry.isDirectory) {
                    val entryName = entry.name
                    extractFontFile(zinput, entryName)
                }
                entry = zinput.getNextEntry()
            }
        } finally {
            zinput.close()
        }
    }

    /**
     * An existing file is rewritten only when its length differs from ins.available(); otherwise
     * nothing is read and getNextEntry skips the rest of the entry. openFileOutput writes into
     * filesDir, the same folder existFile checks.
     */
    private fun extractFontFile(ins: InputStream, dest: String) {
        var stream: FileOutputStream? = null

        val existFile = File(filesDir, dest)
        try {
            if (existFile.exists()) {
                // file exist, check it size is same.
                val fileSize = existFile.length()
                if (fileSize != ins.available().toLong()) {
                    stream = openFileOutput(dest, Context.MODE_PRIVATE)
                }
            } else {
                stream = openFileOutput(dest, Context.MODE_PRIVATE)
            }

            if (stream != null) {
                val buffer = ByteArray(1024)
                var bytesread: Int
                // On a ZipInputStream, -1 marks the end of the current entry, so only this entry's
                // bytes are copied.
                while ((ins.read(buffer, 0, 1024).also { bytesread = it }) != -1) {
                    stream.write(buffer, 0, bytesread)
                }
                stream.flush()
            }
        } finally {
            stream?.close()
        }
    }

    /**
     * Progress is reported as a percentage and posted only when the total is known: max 2,000,000
     * and curr 500,000 give 25.
     */
    private inner class KopubDownload : CallbackIndicator {
        override fun setIndicator(max: Long, curr: Long): Boolean {
            if (downDialog != null && max > 0) {
                postHandler.post {
                    val progress = (curr.toFloat() / max.toFloat() * 100).roundToInt()
                    downDialog!!.setMessage(String.format(getString(R.string.downloading_progress), progress))
                }
            }
            return isContinueDownloadKopub
        }
    }

    /**
     * Takes the picked Uri; the String result is null on success, otherwise it is the message to
     * show.
     */
    private inner class CustomFontCopyTask : AsyncTask<Uri, Int, String>() {
        private lateinit var progress: ProgressDialog

        override fun onPreExecute() {
            progress = ProgressDialog(this@EpubFontActivity).apply {
                setMessage(getString(R.string.importing_file_font))
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                max = 100
                show()
            }
            super.onPreExecute()
        }

        override fun doInBackground(vararg uri: Uri): String? {
            val ctx = this@EpubFontActivity
            val uri0 = uri[0]
            val fileName = RealPathUtil.getFileName(ctx, uri0)

            var message: String? = null
            // Rules in order: a missing name is refused, a name of four characters or fewer is
            // refused, and the last four characters must be .ttf or .otf in any case. "a.TTF"
            // passes, while ".ttf" alone is rejected.
            if (fileName.isNullOrEmpty()) {
                message = getString(R.string.disable_import_file_font)
            } else {
                val len = fileName.length

                if (len > 4) {
                    val extension = fileName.substring(len - 4)
                    if (!extension.equals(".ttf", ignoreCase = true) && !extension.equals(".otf", ignoreCase = true)) {
                        message = getString(R.string.incorrect_extension_font)
                    } else {
                        val fontPath = BookPlayer.instance.appEnvironment!!.externalFontPath2!!
                        val folder = File(fontPath)
                        if (!folder.exists()) {
                            // mkdir creates only the last folder, so the parent path must already
                            // exist.
                            folder.mkdir()
                        }

                        // A file with the same name already in the folder is overwritten.
                        val targetFile = File(folder, fileName)
                        try {
                            contentResolver.openInputStream(uri[0]).use { input ->
                                FileOutputStream(targetFile).use { output ->
                                    val buffer = ByteArray(1024)
                                    var readBytes: Int
                                    val fileSize = RealPathUtil.getFileSize(ctx, uri[0])
                                    var readSize: Long = 0

                                    // When the size is unknown, the bar is switched to
                                    // indeterminate and no progress is published.
                                    if (fileSize <= 0) {
                                        progress.setIndeterminate(true)
                                    }

                                    while ((input!!.read(buffer).also { readBytes = it }) != -1) {
                                        output.write(buffer, 0, readBytes)
                                        if (fileSize > 0) {
                                            readSize += readBytes.toLong()
                                            // Uses whole-number Long division before rounding:
                                            // 1,024 of 4,096 bytes gives 25.
                                            val progress = (100 * readSize / fileSize).toDouble().roundToInt()
                                            publishProgress(progress)
                                        }
                                    }
                                    output.flush()
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            message = e.message
                        }
                    }
                } else {
                    message = getString(R.string.incorrect_file_format_font)
                }
            }
            return message
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            // Runs on the main thread, so the dialog can be updated directly.
            progress.progress = values[0]!!
        }

        override fun onPostExecute(result: String?) {
            progress.dismiss()
            if (result != null) {
                // error
                BookPlayer.showToast(this@EpubFontActivity, result, 0)
            } else {
                // On success, the list is rebuilt so the imported font appears, and the current
                // selection is marked again.
                postHandler.post {
                    binding.viewerFontList.fontListLayout.removeAllViews()
                    val viewType = if (BookPlayer.instance.epubDocument != null) 3 else 2
                    fontList = BookPlayer.instance.appEnvironment!!.getFontList(this@EpubFontActivity, viewType)
                    inflateFontList()
                    checkedFontName()
                    binding.viewerFontList.fontListLayout.invalidate()
                }
            }
        }
    }
}
