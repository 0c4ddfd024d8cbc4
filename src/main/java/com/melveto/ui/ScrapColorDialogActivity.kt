/*
 * Lets the user change the color of one existing scrap, passed in as a ReadInfoDTO intent extra
 * together with an optional DownloadDTO book. onCreate reads the scrap's current color and shows
 * its button as selected. Tapping a different color runs changeScrapColor, which stores the new
 * color and time through the library manager, redraws the scrap in the open epub document, marks
 * the record for upload and requests the upload. It then saves the color as the default pen in the
 * preferences, sets result code 15 and closes.
 */
package com.melveto.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.ViewerEnvironment
import com.melveto.bookplayer.databinding.ScrapColorDialogBinding
import com.melveto.booklive.R
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import java.util.Date

class ScrapColorDialogActivity : AppCompatActivity() {
    private lateinit var binding: ScrapColorDialogBinding
    private val yellow = ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW
    private val red = ViewerEnvironment.HIGHLIGHT_COLOR_RED
    private val green = ViewerEnvironment.HIGHLIGHT_COLOR_GREEN
    private val blue = ViewerEnvironment.HIGHLIGHT_COLOR_BLUE
    private val underLine = ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE
    /**
     * Holds the scrap's color as it was when the dialog opened; the click handlers compare against
     * it.
     */
    private var currentColor: Int = 0
    private var book: DownloadDTO? = null
    private lateinit var readInfoDTO: ReadInfoDTO

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScrapColorDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // book may stay null, while the `!!` on readInfoDTO throws if the caller leaves that extra
        // out.
        book = intent.getParcelableExtra("book")
        readInfoDTO = intent.getParcelableExtra("readInfoDTO")!!
        currentColor = readInfoDTO.color

        binding.scrapColorDialogYellow.setOnClickListener {
            // Tapping the color already in use does nothing and leaves the dialog open; the other
            // four handlers work the same way.
            if(currentColor != yellow)
                changeScrapColor(yellow)
        }
        binding.scrapColorDialogRed.setOnClickListener {
            if(currentColor != red)
                changeScrapColor(red)
        }
        binding.scrapColorDialogGreen.setOnClickListener {
            if(currentColor != green)
                changeScrapColor(green)
        }
        binding.scrapColorDialogBlue.setOnClickListener {
            if(currentColor != blue)
                changeScrapColor(blue)
        }
        binding.scrapColorDialogUnderLine.setOnClickListener {
            if(currentColor != underLine)
                changeScrapColor(underLine)
        }
        // Only the button matching the starting color gets its "on" image; a color outside the
        // five constants leaves every button unmarked.
        setCurrentColor()
    }

    private fun setCurrentColor() {
        if (currentColor == yellow) {
            binding.scrapColorDialogYellow.setImageResource(R.drawable.viewer_scrap_color_1_on)
        } else if (currentColor == red) {
            binding.scrapColorDialogRed.setImageResource(R.drawable.viewer_scrap_color_2_on)
        } else if (currentColor == green) {
            binding.scrapColorDialogGreen.setImageResource(R.drawable.viewer_scrap_color_3_on)
        } else if (currentColor == blue) {
            binding.scrapColorDialogBlue.setImageResource(R.drawable.viewer_scrap_color_4_on)
        } else if (currentColor == underLine) {
            binding.scrapColorDialogUnderLine.setImageResource(R.drawable.viewer_scrap_color_5_on)
        }
    }

    private fun changeScrapColor(color: Int) {
        val epubDocument = BookPlayer.instance.epubDocument
        // With no open document nothing is saved and no result is set, but finish still runs, so
        // the dialog closes either way.
        if (epubDocument != null) {
            val myLibraryManager = BookPlayer.instance.myLibraryManager!!
            val pref = BookPlayer.instance.preference!!
            // The mark time and color are set on the DTO before updateHighlighterPen, so the
            // stored record carries both changes.
            readInfoDTO.mark_time = BookPlayer.dateString(Date(System.currentTimeMillis()))
            readInfoDTO.color = color
            myLibraryManager.updateHighlighterPen(readInfoDTO)
            val content: String = readInfoDTO.content!!
            // The underline constant passes 1 as the fourth argument and every other color passes
            // 0; the color itself is passed in all cases.
            epubDocument.modifyScrap(
                content,
                readInfoDTO.mark_position,
                readInfoDTO.mark_position_end,
                if (color == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE) 1 else 0,
                color
            )
            // The record is stored as not uploaded before uploadReadInfo is asked to send it by
            // id.
            readInfoDTO.isUploaded = false
            myLibraryManager.updateReadInfoUploaded(readInfoDTO)
            BookPlayer.uploadReadInfo(book, readInfoDTO.id)
            pref.highlighterPenColor = color
            pref.save()
            // Result code 15 is set only on this path, so the caller sees it only when the color
            // was actually changed.
            setResult(15)
        }
        finish()
    }
}
