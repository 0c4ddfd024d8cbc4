// Stand-in for com.radaee.util.RadaeePluginCallback (Radaee PDF SDK): not the real library; no
// registry here serves it. Only the listener interface PdfPlayerReaderListener implements.
package com.radaee.util;

import com.radaee.pdf.Page;

public class RadaeePluginCallback {

    /** Events of the reader view. */
    public interface PDFReaderListener {
        void willShowReader();

        void didShowReader();

        void willCloseReader();

        void didCloseReader();

        void didChangePage(int pageno);

        void didSearchTerm(String query, boolean found);

        void onBlankTapped(int pageno);

        void onAnnotTapped(Page.Annotation annot);

        void onDoubleTapped(int pageno, float x, float y);

        void onLongPressed(int pageno, float x, float y);
    }
}
