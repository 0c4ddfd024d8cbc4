// Stand-in for com.radaee.pdf.Page (Radaee PDF SDK): not the real library; no registry here serves
// it. Only the members PdfPlayer and PdfPlayerReaderListener use.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Page {

    /** An annotation on a page (used as a type only). */
    public static class Annotation {
    }

    /** Draws the page into bmp: this stand-in has no page content, so it paints a blank page. */
    public boolean RenderThumb(Bitmap bmp) {
        if (bmp == null) {
            return false;
        }
        bmp.eraseColor(Color.WHITE);
        return true;
    }

    /** Releases the page. */
    public void Close() {
    }
}
