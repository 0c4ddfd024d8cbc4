/*
 * Stand-in for the PDF engine (libPdfReaderWrap.so) behind com.melveto.pdfreader.PdfPlayer, and for
 * the byte stream behind com.melveto.pdfreader.PDFStream (libDrm2.so). stubs/native forwards each
 * external function here: a static method of the same name (PDFStream's with a "stream" prefix) with
 * the calling object first and the same arguments. It opens a plain PDF (.ppdf) with Apache PDFBox,
 * which gives its page count, page sizes and outline and renders a page into the app's Bitmap. A
 * protected PDF (.bpdf, .cpdf, .kpdf) needs a licence that this engine cannot verify: it is refused
 * with EpubEngine.ERROR_LICENCE, whatever lies beside the file.
 */
package com.melveto.stub;

import android.graphics.Bitmap;

import com.melveto.pdf.OutLine;
import com.melveto.pdf.OutLineItem;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PdfEngine {
    private static final Map<Long, PdfEngine> HANDLES = new ConcurrentHashMap<>();
    private static final Map<Long, byte[]> STREAMS = new ConcurrentHashMap<>();
    private static final Map<Long, int[]> STREAM_POSITIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private PDDocument pdf;
    private int page;
    private int errorCode;
    private Properties cert;

    private static PdfEngine get(long handle) {
        return HANDLES.get(handle);
    }

    public static long newHandle(Object player) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, new PdfEngine());
        return handle;
    }

    public static void freeHandle(Object player, long handle) {
        PdfEngine e = HANDLES.remove(handle);
        if (e != null && e.pdf != null) {
            try {
                e.pdf.close();
            } catch (IOException ignored) {
                // nothing more to free
            }
        }
    }

    public static int getErrorCodeInternal(Object player, long handler) {
        PdfEngine e = get(handler);
        return e == null ? EpubEngine.ERROR_FILE : e.errorCode;
    }

    /** A plain PDF; a protected one is refused. */
    public static boolean openFile(Object player, long handler, String pdfFilePath) throws IOException {
        PdfEngine e = get(handler);
        if (e == null || pdfFilePath == null) {
            return false;
        }
        if (EpubEngine.isProtected(pdfFilePath)) {
            e.errorCode = EpubEngine.ERROR_LICENCE;
            return false;
        }
        try {
            e.pdf = Loader.loadPDF(Files.readAllBytes(Paths.get(pdfFilePath)));
            e.errorCode = 0;
            e.page = 0;
            return true;
        } catch (IOException ex) {
            e.errorCode = EpubEngine.ERROR_FILE;
            return false;
        }
    }

    /** A protected PDF with its certificate: no licence is verifiable here, so it stays closed. */
    public static boolean openFile(Object player, long handler, String certFilePath, String pdfFilePath, String deviceKey) {
        PdfEngine e = get(handler);
        if (e != null) {
            e.errorCode = EpubEngine.ERROR_LICENCE;
        }
        return false;
    }

    public static boolean readCertFile(Object player, long mHandle, String certPath) {
        PdfEngine e = get(mHandle);
        if (e == null || certPath == null) {
            return false;
        }
        e.cert = EpubEngine.readCert(certPath);
        return e.cert != null;
    }

    public static String getCertMeta(Object player, long mHandle, String kind) {
        PdfEngine e = get(mHandle);
        return e == null || e.cert == null ? "" : e.cert.getProperty(kind, "");
    }

    public static boolean setKpcMemorySize(Object player, long handle, long memorySize) {
        return get(handle) != null && memorySize >= 0;
    }

    /** The decrypted bytes of a protected PDF: none are kept, as no licence opens them. */
    public static void writeKpcData(Object player, long handle, byte[] data, int offset, int length) {
    }

    /** A protected PDF (.kpdf): no licence is verifiable here, so it stays closed. */
    public static boolean openKpdfFile(Object player, long handler) {
        PdfEngine e = get(handler);
        if (e != null) {
            e.errorCode = EpubEngine.ERROR_LICENCE;
        }
        return false;
    }

    public static String fileFormatInternal(Object player, long handle) {
        PdfEngine e = get(handle);
        return e == null || e.pdf == null ? null : "PDF-" + e.pdf.getVersion();
    }

    public static int countPagesInternal(Object player, long handle) {
        PdfEngine e = get(handle);
        return e == null || e.pdf == null ? 0 : e.pdf.getNumberOfPages();
    }

    public static boolean hasOutlineInternal(Object player, long handle) {
        PdfEngine e = get(handle);
        return e != null && e.pdf != null && e.pdf.getDocumentCatalog().getDocumentOutline() != null
            && e.pdf.getDocumentCatalog().getDocumentOutline().hasChildren();
    }

    public static OutLine getOutlineInternal(Object player, long handle) throws IOException {
        if (!hasOutlineInternal(player, handle)) {
            return null;
        }
        PdfEngine e = get(handle);
        OutLine outLine = new OutLine();
        e.addOutline(outLine, e.pdf.getDocumentCatalog().getDocumentOutline(), 0);
        return outLine;
    }

    /** The entries under node, depth first, each with its depth and the index of its page. */
    private void addOutline(OutLine outLine, PDOutlineNode node, int depth) throws IOException {
        for (PDOutlineItem o : node.children()) {
            OutLineItem item = new OutLineItem();
            item.setDepth(depth);
            item.setTitle(o.getTitle());
            item.setPage(Math.max(0, pdf.getPages().indexOf(o.findDestinationPage(pdf))));
            outLine.getDatas().add(item);
            addOutline(outLine, o, depth + 1);
        }
    }

    public static void gotoPageInternal(Object player, long handle, int inputValue) {
        PdfEngine e = get(handle);
        if (e != null && e.pdf != null) {
            e.page = Math.max(0, Math.min(e.pdf.getNumberOfPages() - 1, inputValue));
        }
    }

    /** Page p's visible size in points, as shown (turned by its rotation). */
    private float[] size(int p) {
        PDRectangle box = pdf.getPage(p).getCropBox();
        boolean turned = pdf.getPage(p).getRotation() % 180 != 0;
        return turned ? new float[]{box.getHeight(), box.getWidth()} : new float[]{box.getWidth(), box.getHeight()};
    }

    public static float getPageWidth(Object player, long handle) {
        PdfEngine e = get(handle);
        return e == null || e.pdf == null ? 612f : e.size(e.page)[0];
    }

    public static float getPageHeight(Object player, long handle) {
        PdfEngine e = get(handle);
        return e == null || e.pdf == null ? 792f : e.size(e.page)[1];
    }

    /** Draws the selected page scaled to pageW x pageH; the patch at (patchX, patchY) fills the bitmap. */
    public static boolean drawPage(Object player, long handle, Bitmap bmp, int pageW, int pageH, int patchX, int patchY,
                                   int patchW, int patchH) {
        PdfEngine e = get(handle);
        return e != null && e.render(e.page, bmp, pageW, pageH, patchX, patchY);
    }

    public static boolean updatePageInternal(Object player, long handle, Bitmap bmp, int page, int pageW, int pageH,
                                             int patchX, int patchY, int patchW, int patchH) {
        PdfEngine e = get(handle);
        return e != null && e.render(page, bmp, pageW, pageH, patchX, patchY);
    }

    /** Renders page p scaled to pageW x pageH with PDFBox; the patch at (patchX, patchY) fills the bitmap. */
    private synchronized boolean render(int p, Bitmap bmp, int pageW, int pageH, int patchX, int patchY) {
        if (pdf == null || bmp == null || p < 0 || p >= pdf.getNumberOfPages() || pageW <= 0 || pageH <= 0) {
            return false;
        }
        int w = bmp.getWidth(), h = bmp.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            float[] size = size(p);
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, w, h);
            g.translate(-patchX, -patchY);
            g.scale(pageW / size[0], pageH / size[1]);
            new PDFRenderer(pdf).renderPageToGraphics(p, g);
        } catch (IOException ex) {
            return false;
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    /** The bytes of a plain PDF; a protected one gives none. */
    public static byte[] readFile(Object player, long handle, String certFilePath, String pdfFilePath, String deviceKey)
            throws IOException {
        PdfEngine e = get(handle);
        if (e == null || pdfFilePath == null) {
            return null;
        }
        if (certFilePath != null || EpubEngine.isProtected(pdfFilePath)) {
            e.errorCode = EpubEngine.ERROR_LICENCE;
            return null;
        }
        return Files.readAllBytes(Paths.get(pdfFilePath));
    }

    /** A stream over readFile's bytes, as a handle for PDFStream; 0 when there are none. */
    public static long readFileToStream(Object player, long handler, String certFilePath, String pdfFilePath,
                                        String deviceKey) throws IOException {
        byte[] bytes = readFile(player, handler, certFilePath, pdfFilePath, deviceKey);
        if (bytes == null) {
            return 0;
        }
        long stream = NEXT_HANDLE.getAndIncrement();
        STREAMS.put(stream, bytes);
        STREAM_POSITIONS.put(stream, new int[]{0});
        return stream;
    }

    public static int streamGetSize(Object stream, long handle) {
        byte[] b = STREAMS.get(handle);
        return b == null ? 0 : b.length;
    }

    public static int streamRead(Object stream, long handle, byte[] data) {
        byte[] b = STREAMS.get(handle);
        int[] pos = STREAM_POSITIONS.get(handle);
        if (b == null || pos == null || data == null) {
            return 0;
        }
        int n = Math.max(0, Math.min(data.length, b.length - pos[0]));
        System.arraycopy(b, pos[0], data, 0, n);
        pos[0] += n;
        return n;
    }

    public static boolean streamSeek(Object stream, long handle, int pos) {
        byte[] b = STREAMS.get(handle);
        int[] p = STREAM_POSITIONS.get(handle);
        if (b == null || p == null || pos < 0 || pos > b.length) {
            return false;
        }
        p[0] = pos;
        return true;
    }

    public static int streamTell(Object stream, long handle) {
        int[] p = STREAM_POSITIONS.get(handle);
        return p == null ? 0 : p[0];
    }

    public static void streamClose(Object stream, long handle) {
        STREAMS.remove(handle);
        STREAM_POSITIONS.remove(handle);
    }
}
