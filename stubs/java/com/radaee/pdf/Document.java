// Stand-in for com.radaee.pdf.Document (Radaee PDF SDK): not the real library; no registry here
// serves it. Only the members PdfPlayer calls; this stand-in opens no PDF, so a Document has no pages.
package com.radaee.pdf;

public class Document {

    /** The page at pageno, or null when the document has no such page (always, here). */
    public Page GetPage(int pageno) {
        return null;
    }

    /** Width of page pageno in points; 0 when there is no such page. */
    public float GetPageWidth(int pageno) {
        return 0;
    }

    /** Height of page pageno in points; 0 when there is no such page. */
    public float GetPageHeight(int pageno) {
        return 0;
    }
}
