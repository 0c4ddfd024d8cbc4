/*
 * Connects the reader UI's callbacks to a PdfPlayer: only page changes are acted on, by copying
 * the reported page number into the player's pageNumGL, and every other callback is left empty.
 */
package com.melveto.pdfreader

import com.radaee.pdf.Page
import com.radaee.util.RadaeePluginCallback

class PdfPlayerReaderListener(private val player:PdfPlayer) : RadaeePluginCallback.PDFReaderListener {

    /**
     * Keeps the player's two-page state in step with the page the reader is showing.
     */
    override fun didChangePage(pageno: Int) {
        player.pageNumGL = pageno
    }

    override fun onBlankTapped(pageno: Int) {
    }

    override fun onDoubleTapped(pageno: Int, x: Float, y: Float) {
    }

    override fun onAnnotTapped(annot: Page.Annotation) {
    }

    override fun onLongPressed(pageno: Int, x: Float, y: Float) {
    }

    override fun willShowReader() {
    }

    override fun didShowReader() {
    }

    override fun willCloseReader() {
    }

    override fun didCloseReader() {
    }

    override fun didSearchTerm(query: String, found: Boolean) {
    }
}
