/*
 * Stand-in for the page layout of the EPUB engine (libEpubDocument.so): breaks the text of one
 * content (EpubBook.Content) into lines and pages for the reader's settings, and draws a page into
 * a Canvas. An object is one character (an image is one object on lines of its own); a point is a
 * pixel y inside the content, counted from its top padding. Used by EpubEngine.
 */
package com.melveto.stub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

final class EpubLayout {
    final EpubBook.Content content;
    final int pageWidth;
    final int pageHeight;
    final float textSize;
    final int lineHeight;
    final int top;          // padding above the first line and below the last one
    final int height;       // whole content, paddings included
    final int[] lineStart;  // first object of each line
    final int[] lineEnd;    // object after the last one of each line
    final int[] lineTop;    // point of each line
    final int[] lineHeights;
    final int[] pageFirstLine;
    final float[] x;        // x of each object inside its line
    final float[] w;        // advance of each object
    private final Typeface typeface;

    EpubLayout(EpubBook book, EpubBook.Content content, int pageWidth, int pageHeight, float textSize,
               float lineSpacing, Typeface typeface) {
        this.content = content;
        this.pageWidth = Math.max(1, pageWidth);
        this.pageHeight = Math.max(1, pageHeight);
        this.textSize = textSize;
        this.typeface = typeface;
        lineHeight = Math.max(1, Math.round(textSize * lineSpacing));
        top = Math.max(1, Math.round(textSize / 2));
        String text = content.text;
        int n = text.length();
        float[] adv = advances(text);
        x = new float[n];
        w = adv;
        int linesPerPage = Math.max(1, (this.pageHeight - 2 * top) / lineHeight);

        IntList starts = new IntList(), ends = new IntList(), tops = new IntList(), heights = new IntList();
        int y = top;
        int p = 0;
        while (p < n) {
            int pe = text.indexOf('\n', p);
            if (pe == -1) {
                pe = n;
            }
            if (pe - p == 1 && text.charAt(p) == EpubBook.IMAGE) {
                int lines = imageLines(book.bytes(content.images.get(p)), linesPerPage);
                starts.add(p);
                ends.add(Math.min(n, pe + 1));
                tops.add(y);
                heights.add(lines * lineHeight);
                y += lines * lineHeight;
                p = pe + 1;
                continue;
            }
            int i = p;
            do {
                float width = 0;
                int lastSpace = -1;
                int j = i;
                while (j < pe) {
                    if (width + adv[j] > this.pageWidth && j > i) {
                        break;
                    }
                    if (text.charAt(j) == ' ') {
                        lastSpace = j;
                    }
                    x[j] = width;
                    width += adv[j];
                    j++;
                }
                if (j < pe && lastSpace > i) {
                    j = lastSpace + 1;
                }
                int end = j;
                if (j >= pe && pe < n) {
                    x[pe] = width;
                    end = pe + 1; // the paragraph end belongs to its last line
                }
                starts.add(i);
                ends.add(end);
                tops.add(y);
                heights.add(lineHeight);
                y += lineHeight;
                i = j;
            } while (i < pe);
            p = pe + 1;
        }
        if (starts.size == 0) {
            starts.add(0);
            ends.add(n);
            tops.add(y);
            heights.add(lineHeight);
            y += lineHeight;
        }
        lineStart = starts.toArray();
        lineEnd = ends.toArray();
        lineTop = tops.toArray();
        lineHeights = heights.toArray();
        height = y + top;

        IntList pages = new IntList();
        int pageTop = 0;
        for (int l = 0; l < lineStart.length; l++) {
            if (l == 0 || lineTop[l] + lineHeights[l] - pageTop + top > this.pageHeight) {
                pages.add(l);
                pageTop = l == 0 ? 0 : lineTop[l] - top;
            }
        }
        pageFirstLine = pages.toArray();
    }

    private float[] advances(String text) {
        float[] adv = new float[text.length()];
        try {
            paint(Color.BLACK).getTextWidths(text, 0, text.length(), adv);
        } catch (RuntimeException | LinkageError e) {
            // measured below
        }
        for (int i = 0; i < adv.length; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == EpubBook.IMAGE) {
                adv[i] = 0;
            } else if (c != ' ' && !(adv[i] >= textSize * 0.2f) || adv[i] > textSize * 2) {
                // no usable glyph metrics (e.g. Robolectric's legacy graphics): a plain width model
                adv[i] = Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN
                    || Character.isDigit(c) ? textSize * 0.55f : textSize;
            } else if (c == ' ' && !(adv[i] > 0)) {
                adv[i] = textSize * 0.3f;
            }
        }
        return adv;
    }

    private int imageLines(byte[] bytes, int linesPerPage) {
        float h = pageHeight / 2f;
        if (bytes != null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            } catch (RuntimeException e) {
                o.outWidth = 0;
            }
            if (o.outWidth > 0 && o.outHeight > 0) {
                h = o.outHeight * Math.min(1f, pageWidth / (float) o.outWidth);
            }
        }
        return Math.max(1, Math.min(linesPerPage, (int) Math.ceil(h / lineHeight)));
    }

    Paint paint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        return paint;
    }

    int pageCount() {
        return pageFirstLine.length;
    }

    int clampPage(int page) {
        return Math.max(0, Math.min(pageCount() - 1, page));
    }

    int objectCount() {
        return content.text.length();
    }

    int lastLine(int page) {
        page = clampPage(page);
        return page + 1 < pageFirstLine.length ? pageFirstLine[page + 1] - 1 : lineStart.length - 1;
    }

    int pageFirstObject(int page) {
        return lineStart[pageFirstLine[clampPage(page)]];
    }

    int pageEndObject(int page) {
        return lineEnd[lastLine(page)];
    }

    /** Point of the top of a page: the top of its first line less the padding. */
    int pageTop(int page) {
        int l = pageFirstLine[clampPage(page)];
        return l == 0 ? 0 : lineTop[l] - top;
    }

    int lineOf(long object) {
        int lo = 0, hi = lineStart.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (lineStart[mid] <= object) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    int pageOfLine(int line) {
        int page = 0;
        while (page + 1 < pageFirstLine.length && pageFirstLine[page + 1] <= line) {
            page++;
        }
        return page;
    }

    int pageOf(long object) {
        return pageOfLine(lineOf(object));
    }

    int pageAtPoint(int point) {
        return pageOfLine(lineAtPoint(point));
    }

    int lineAtPoint(int point) {
        int line = 0;
        while (line + 1 < lineTop.length && lineTop[line + 1] <= point) {
            line++;
        }
        return line;
    }

    int point(long object) {
        return lineTop[lineOf(Math.max(0, Math.min(object, Math.max(0, objectCount() - 1))))];
    }

    /** Object at (px, py) of a page, in page coordinates; -1 when none is there and nearest is false. */
    int objectAt(int page, float px, float py, boolean nearest) {
        int first = pageFirstLine[clampPage(page)];
        int last = lastLine(page);
        int offset = pageTop(page);
        int line = -1;
        for (int l = first; l <= last; l++) {
            int t = lineTop[l] - offset;
            if (py >= t && py < t + lineHeights[l]) {
                line = l;
            }
        }
        if (line == -1) {
            if (!nearest) {
                return -1;
            }
            line = py < lineTop[first] - offset ? first : last;
        }
        int start = lineStart[line];
        int end = lineEnd[line];
        if (end <= start) {
            return nearest ? Math.min(start, Math.max(0, objectCount() - 1)) : -1;
        }
        for (int i = start; i < end; i++) {
            // a picture takes the whole line, as objectRect and draw give it
            if (px >= x[i] && px < x[i] + Math.max(w[i], 1) || content.text.charAt(i) == EpubBook.IMAGE) {
                return i;
            }
        }
        if (!nearest) {
            return -1;
        }
        return px < x[start] ? start : end - 1;
    }

    /** Rect of an object inside its page (page coordinates). */
    Rect objectRect(long object) {
        int line = lineOf(object);
        int i = (int) object;
        int t = lineTop[line] - pageTop(pageOfLine(line));
        if (content.text.charAt(i) == EpubBook.IMAGE) {
            return new Rect(0, t, pageWidth, t + lineHeights[line]);
        }
        return new Rect(Math.round(x[i]), t, Math.round(x[i] + w[i]), t + lineHeights[line]);
    }

    /**
     * Draws the lines of a page (or, from a point, of the band that starts there) at (left, top).
     * marks: {start, end, color, underline(0|1)} ranges painted under the text.
     */
    void draw(Canvas canvas, EpubBook book, int firstLine, int lastLine, int offset, float left, float topEdge,
              int color, boolean justify, long[][] marks) {
        Paint text = paint(color);
        Paint mark = new Paint();
        Paint.FontMetrics fm = text.getFontMetrics();
        float ascent = fm.ascent < 0 ? -fm.ascent : textSize * 0.8f;
        for (int l = firstLine; l <= lastLine; l++) {
            float t = topEdge + lineTop[l] - offset;
            int start = lineStart[l];
            int end = lineEnd[l];
            if (end > start && content.text.charAt(start) == EpubBook.IMAGE) {
                drawImage(canvas, book.bytes(content.images.get(start)), left, t, lineHeights[l], color);
                continue;
            }
            float extra = 0;
            int gaps = 0;
            boolean paragraphEnd = end > start && content.text.charAt(end - 1) == '\n';
            if (justify && !paragraphEnd && l + 1 < lineStart.length) {
                int last = end - 1;
                while (last > start && content.text.charAt(last) == ' ') {
                    last--;
                }
                for (int i = start; i < last; i++) {
                    if (content.text.charAt(i) == ' ') {
                        gaps++;
                    }
                }
                if (gaps > 0) {
                    extra = (pageWidth - (x[last] + w[last])) / gaps;
                }
            }
            float[] pos = new float[end - start];
            float shift = 0;
            for (int i = start; i < end; i++) {
                pos[i - start] = x[i] + shift;
                if (extra > 0 && content.text.charAt(i) == ' ') {
                    shift += extra;
                }
            }
            for (long[] m : marks) {
                long s = Math.max(m[0], start), e = Math.min(m[1], end);
                if (s < e) {
                    mark.setColor((int) m[2]);
                    float x0 = left + pos[(int) (s - start)];
                    float x1 = left + pos[(int) (e - 1 - start)] + w[(int) e - 1];
                    float y0 = m[3] == 1 ? t + lineHeight - Math.max(2, lineHeight / 12f) : t;
                    canvas.drawRect(x0, y0, x1, t + lineHeight, mark);
                }
            }
            float baseline = t + (lineHeight - textSize) / 2f + ascent;
            for (int i = start; i < end; i++) {
                char c = content.text.charAt(i);
                if (c != ' ' && c != '\n') {
                    canvas.drawText(content.text, i, i + 1, left + pos[i - start], baseline, text);
                }
            }
        }
    }

    private void drawImage(Canvas canvas, byte[] bytes, float left, float t, int h, int color) {
        Bitmap bitmap = null;
        if (bytes != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (RuntimeException e) {
                bitmap = null;
            }
        }
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            float scale = Math.min(pageWidth / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
            float bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
            float l = left + (pageWidth - bw) / 2;
            canvas.drawBitmap(bitmap, null, new Rect(Math.round(l), Math.round(t), Math.round(l + bw), Math.round(t + bh)), null);
        } else {
            Paint frame = new Paint();
            frame.setStyle(Paint.Style.STROKE);
            frame.setColor(color);
            canvas.drawRect(left + 1, t + 1, left + pageWidth - 1, t + h - 1, frame);
        }
    }

    /** A growable int array. */
    static final class IntList {
        int[] a = new int[64];
        int size;

        void add(int v) {
            if (size == a.length) {
                a = java.util.Arrays.copyOf(a, size * 2);
            }
            a[size++] = v;
        }

        int[] toArray() {
            return java.util.Arrays.copyOf(a, size);
        }
    }
}
