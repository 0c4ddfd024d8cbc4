/*
 * Stand-in for the PDF engine (libPdfReaderWrap.so) behind com.melveto.pdfreader.PdfPlayer, and for
 * the byte stream behind com.melveto.pdfreader.PDFStream (libDrm2.so). stubs/native forwards each
 * external function here: a static method of the same name (PDFStream's with a "stream" prefix) with
 * the calling object first and the same arguments. It opens a plain PDF (.ppdf), gives its page
 * count, page sizes and outline (PdfFile), and draws a page: white paper, the text its content
 * stream shows, and the page number. A protected PDF (.bpdf, .cpdf) needs a licence that this engine
 * cannot verify: the open fails with EpubEngine.ERROR_LICENCE.
 */
package com.melveto.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.melveto.pdf.OutLine;
import com.melveto.pdf.OutLineItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PdfEngine {
    private static final Map<Long, PdfEngine> HANDLES = new ConcurrentHashMap<>();
    private static final Map<Long, byte[]> STREAMS = new ConcurrentHashMap<>();
    private static final Map<Long, int[]> STREAM_POSITIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private PdfFile pdf;
    private int page;
    private int errorCode;
    private Properties cert;
    private ByteArrayOutputStream kpc;

    private static PdfEngine get(long handle) {
        return HANDLES.get(handle);
    }

    public static long newHandle(Object player) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, new PdfEngine());
        return handle;
    }

    public static void freeHandle(Object player, long handle) {
        HANDLES.remove(handle);
    }

    public static int getErrorCodeInternal(Object player, long handler) {
        PdfEngine e = get(handler);
        return e == null ? EpubEngine.ERROR_FILE : e.errorCode;
    }

    private boolean open(byte[] bytes) {
        try {
            pdf = PdfFile.parse(bytes);
            errorCode = 0;
            page = 0;
            return true;
        } catch (IOException | RuntimeException ex) {
            errorCode = EpubEngine.ERROR_FILE;
            return false;
        }
    }

    /** A plain PDF. */
    public static boolean openFile(Object player, long handler, String pdfFilePath) throws IOException {
        PdfEngine e = get(handler);
        if (e == null || pdfFilePath == null) {
            return false;
        }
        return e.open(Files.readAllBytes(Paths.get(pdfFilePath)));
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
        PdfEngine e = get(handle);
        if (e == null || memorySize < 0 || memorySize > Integer.MAX_VALUE) {
            return false;
        }
        e.kpc = new ByteArrayOutputStream((int) memorySize);
        return true;
    }

    public static void writeKpcData(Object player, long handle, byte[] data, int offset, int length) {
        PdfEngine e = get(handle);
        if (e != null && e.kpc != null && data != null) {
            e.kpc.write(data, offset, length);
        }
    }

    /** Opens the PDF whose decrypted bytes were written by writeKpcData. */
    public static boolean openKpdfFile(Object player, long handler) {
        PdfEngine e = get(handler);
        return e != null && e.kpc != null && e.open(e.kpc.toByteArray());
    }

    public static String fileFormatInternal(Object player, long handle) {
        PdfEngine e = get(handle);
        return e == null || e.pdf == null ? null : e.pdf.version;
    }

    public static int countPagesInternal(Object player, long handle) {
        PdfEngine e = get(handle);
        return e == null || e.pdf == null ? 0 : e.pdf.pages.size();
    }

    public static boolean hasOutlineInternal(Object player, long handle) {
        PdfEngine e = get(handle);
        return e != null && e.pdf != null && !e.pdf.outline.isEmpty();
    }

    public static OutLine getOutlineInternal(Object player, long handle) {
        PdfEngine e = get(handle);
        if (e == null || e.pdf == null || e.pdf.outline.isEmpty()) {
            return null;
        }
        OutLine outLine = new OutLine();
        for (PdfFile.Outline o : e.pdf.outline) {
            OutLineItem item = new OutLineItem();
            item.setDepth(o.depth);
            item.setTitle(o.title);
            item.setPage(o.page);
            outLine.getDatas().add(item);
        }
        return outLine;
    }

    public static void gotoPageInternal(Object player, long handle, int inputValue) {
        PdfEngine e = get(handle);
        if (e != null && e.pdf != null) {
            e.page = Math.max(0, Math.min(e.pdf.pages.size() - 1, inputValue));
        }
    }

    public static float getPageWidth(Object player, long handle) {
        PdfEngine e = get(handle);
        return e == null || e.pdf == null ? 612f : e.pdf.sizes.get(e.page)[0];
    }

    public static float getPageHeight(Object player, long handle) {
        PdfEngine e = get(handle);
        return e == null || e.pdf == null ? 792f : e.pdf.sizes.get(e.page)[1];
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

    private synchronized boolean render(int p, Bitmap bmp, int pageW, int pageH, int patchX, int patchY) {
        if (pdf == null || bmp == null || p < 0 || p >= pdf.pages.size() || pageW <= 0 || pageH <= 0) {
            return false;
        }
        float[] size = pdf.sizes.get(p);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        canvas.translate(-patchX, -patchY);
        float sx = pageW / size[0], sy = pageH / size[1];
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        boolean turned = size[4] % 180 != 0;
        for (PdfFile.Text t : pdf.text(p)) {
            float x = t.x - size[2], y = t.y - size[3];
            float px = turned ? y : x, py = turned ? x : size[1] - y;
            paint.setTextSize(Math.max(1f, t.size * sy));
            canvas.drawText(t.text, px * sx, py * sy, paint);
        }
        paint.setColor(Color.GRAY);
        paint.setTextSize(Math.max(10f, pageH / 40f));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText((p + 1) + " / " + pdf.pages.size(), pageW / 2f, pageH - pageH / 40f, paint);
        Paint frame = new Paint();
        frame.setStyle(Paint.Style.STROKE);
        frame.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, pageW - 1, pageH - 1, frame);
        return true;
    }

    /** The bytes of a plain PDF; a protected one gives none. */
    public static byte[] readFile(Object player, long handle, String certFilePath, String pdfFilePath, String deviceKey)
            throws IOException {
        PdfEngine e = get(handle);
        if (e == null || pdfFilePath == null) {
            return null;
        }
        if (certFilePath != null) {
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
