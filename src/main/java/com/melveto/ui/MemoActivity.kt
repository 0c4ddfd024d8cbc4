/*
 * Lets the reader write, change or remove the memo on one scrap and keeps the memo database, the
 * open EPUB document and the server upload in step. onCreate fills the screen from the
 * "readInfoDTO" extra and wires the buttons. saveMemo and deleteMemo first change that same DTO in
 * place, then write it through MyLibraryManager, then mirror the change on the open document when
 * there is one. Both finish through upload, and only then set their result code and close.
 */
package com.melveto.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.ViewerEnvironment
import com.melveto.bookplayer.databinding.ActivityMemoBinding
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.widget.SafeAlertDialog
import java.util.Date

/**
 * Writes, changes or removes the memo of one scrap ("readInfoDTO"; "book" may be absent). A new
 * selection (id 0) is stored as a memo, a highlight (info_type 2) becomes a memo (3), and removing
 * a memo leaves the highlight. Answers RESULT_MEMO_SAVE or RESULT_MEMO_DELETE; the caller
 * refreshes its highlights.
 */
class MemoActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMemoBinding
    /**
     * Optional; it is only passed on to BookPlayer.uploadReadInfo, so a null book still saves
     * locally.
     */
    private var book: DownloadDTO? = null
    /**
     * Required; the !! in onCreate throws when the extra is missing, so this is always set once
     * onCreate has run.
     */
    private lateinit var readInfoDTO: ReadInfoDTO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMemoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        book = intent.getParcelableExtra("book")
        readInfoDTO = intent.getParcelableExtra("readInfoDTO")!!

        // The same screen serves adding and editing: only an existing memo gets the "modify" title
        // and the delete button below.
        binding.memoTitle.setText(if (readInfoDTO.info_type == ReadInfoDTO.MEMO) R.string.modify_memo else R.string.add_memo)
        binding.memoQuotation.text = readInfoDTO.mark_string
        binding.memoInput.setText(readInfoDTO.memo)
        binding.memoSave.setText(R.string.memo_save)
        binding.memoDelete.setText(R.string.memo_delete)
        binding.memoCancel.setText(R.string.cancel)
        binding.memoDelete.visibility = if (readInfoDTO.info_type == ReadInfoDTO.MEMO) View.VISIBLE else View.GONE
        binding.memoSave.setOnClickListener { saveMemo() }
        binding.memoCancel.setOnClickListener { finish() }
        binding.memoDelete.setOnClickListener {
            // Deletion waits for confirmation; cancelling the dialog leaves the memo untouched.
            SafeAlertDialog(this)
                .setTitle(getString(R.string.memo_delete))
                .setMessage(getString(R.string.memo_delete_message))
                .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> deleteMemo() }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .show()
        }
    }

    private fun saveMemo() {
        // Trimmed before the check, so input made only of spaces is refused with a toast and
        // nothing is written.
        val memo = binding.memoInput.text.toString().trim()
        if (memo.isEmpty()) {
            BookPlayer.showToast(this, getString(R.string.memo_input_required), Toast.LENGTH_SHORT)
            return
        }
        val manager = BookPlayer.instance.myLibraryManager!!
        val doc = BookPlayer.instance.epubDocument
        val dto = readInfoDTO
        dto.memo = memo
        // Every save stamps a fresh mark_time, including a plain text edit of an existing memo.
        dto.mark_time = BookPlayer.dateString(Date())
        when {
            // Id 0 means the scrap has no database row yet: the insert supplies the id that upload
            // sends later.
            dto.id == 0L -> {
                dto.info_type = ReadInfoDTO.MEMO
                manager.insertMemo(dto)?.let { dto.id = it.id }
                // An underline-coloured selection is drawn as style 1, any other colour as style
                // 0.
                val type = if (dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE) 1 else 0
                // With no open EPUB document only the database changes; the page picks the scrap
                // up when it is drawn again.
                doc?.addScrap(dto.content, dto.mark_position, dto.mark_position_end, ReadInfoDTO.MEMO, type, dto.color)
            }
            // An existing memo only changes text and time, so the document's scrap needs no
            // update.
            dto.info_type == ReadInfoDTO.MEMO -> manager.updateMemo(dto)
            else -> {
                dto.info_type = ReadInfoDTO.MEMO
                manager.migrationMemo(dto)
                // Converting an existing highlight needs its content, so content must be non-null
                // on this path.
                doc?.migrationMemo(dto.content!!, dto.mark_position, dto.mark_position_end, ReadInfoDTO.MEMO)
            }
        }
        // Reached from all three branches, so every save also queues an upload.
        upload(dto)
        setResult(ActivityResult.RESULT_MEMO_SAVE)
        finish()
    }

    /**
     * The row is kept and turned back into a plain highlighter mark, so the highlight itself
     * survives.
     */
    private fun deleteMemo() {
        val manager = BookPlayer.instance.myLibraryManager!!
        val dto = readInfoDTO
        dto.memo = null
        dto.info_type = ReadInfoDTO.HIGHLIGHTER_PEN
        dto.mark_time = BookPlayer.dateString(Date())
        manager.migrationMemo(dto)
        BookPlayer.instance.epubDocument?.migrationMemo(dto.content!!, dto.mark_position, dto.mark_position_end, ReadInfoDTO.HIGHLIGHTER_PEN)
        upload(dto)
        setResult(ActivityResult.RESULT_MEMO_DELETE)
        finish()
    }

    /**
     * Clears isUploaded and stores the flag before handing the id to BookPlayer.uploadReadInfo.
     */
    private fun upload(dto: ReadInfoDTO) {
        val manager = BookPlayer.instance.myLibraryManager!!
        dto.isUploaded = false
        manager.updateReadInfoUploaded(dto)
        BookPlayer.uploadReadInfo(book, dto.id)
    }
}
