/*
 * Stand-in for the EPUB engine (libEpubDocument.so) behind com.melveto.epubreader.EpubDocument.
 * stubs/native/epub_document.c forwards each external function here: a static method of the same
 * name with the calling EpubDocument first and the same arguments. It opens a plain (unprotected)
 * book, lays out and counts pages (EpubLayout), draws them, answers the page, object and position
 * queries, searches the text, and calls back the EpubDocument (its private notify methods) in the
 * order it needs: onFinishedReadingContainer after the open call has returned (from the engine's
 * thread), onStartCalculation before the first onFinishedLoading of a layout, onFinishedLoading per
 * content laid out, onChangedPage and onInvalidate per move, and onFinishedCalculation once every
 * content of the spine is measured (from the engine's thread); the contents beside the shown ones are
 * preloaded (reported loaded) after each move. Protected books (.bpub, .cpub, .kpub) need a licence
 * that this engine cannot verify: the open fails with ERROR_LICENCE, whatever lies beside the file.
 */
package com.melveto.stub;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.melveto.epub.ItemRef;
import com.melveto.epub.NavMap;
import com.melveto.epub.NavMapItem;
import com.melveto.epub.NavPoint;
import com.melveto.epub.PublicationMetaData;
import com.melveto.epub.Spine;
import com.melveto.epubreader.EpubSetting;
import com.melveto.epubreader.ObjectInfo;
import com.melveto.epubreader.SearchContext;
import com.melveto.epubreader.SearchResultCallback;
import com.melveto.epubreader.SentenceText;
import com.melveto.epubreader.SpineItem;
import com.melveto.mylibrary.FileFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class EpubEngine {
    /** The file is not a readable book. */
    static final int ERROR_FILE = 1;
    /** A protected book: it needs a licence that this engine cannot verify. */
    static final int ERROR_LICENCE = 2;

    private static final Map<Long, EpubEngine> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private final Object doc;
    private final EpubSetting setting;
    private final ExecutorService worker;
    private final Map<String, Typeface> fonts = new ConcurrentHashMap<>();
    private final Map<String, Method> callbacks = new HashMap<>();
    private EpubBook book;
    private int errorCode;
    private String errorMessage;
    private Properties cert;

    // the layout of the current settings; a relayout starts a new generation
    private int generation;
    private final Map<String, EpubLayout> layouts = new HashMap<>();
    private final Set<String> loaded = new HashSet<>();
    private final Set<String> measured = new HashSet<>();
    private final Map<String, int[]> calcData = new HashMap<>();
    private boolean calcAsked;
    private boolean calcReported;
    private int loadingUnsent; // onFinishedLoading gathered but not yet run: the total waits for them

    // the position: content index and (left) page, or the point inside the content in scroll view
    private int current = -1;
    private int page;
    private int scrollPoint;

    // what is drawn over the text
    private final Map<String, List<long[]>> scraps = new HashMap<>(); // {start, end, infoType, type, color}
    private String selectionContent;
    private long[] selection;      // {start, end, color, underline}
    private final List<Object[]> searchMarks = new ArrayList<>(); // {content, long[]{start, end, color, 0}}
    private Integer textColor;
    private int textAlign;
    private Bitmap startCursor;
    private Bitmap endCursor;
    private boolean footnoteOpen;
    private String tappedLink; // target of the link last asked about: openFootnote shows it
    private float drawLeft;
    private float drawTop;
    private volatile boolean searching;

    private EpubEngine(Object doc, EpubSetting setting) {
        this.doc = doc;
        this.setting = setting;
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "EpubEngine");
            t.setDaemon(true);
            return t;
        });
        textAlign = setting == null ? 0 : setting.getTextAlign();
    }

    private static EpubEngine get(long handle) {
        return HANDLES.get(handle);
    }

    // ---------------------------------------------------------------- handle, fonts, opening

    public static long newHandle(Object doc, EpubSetting setting, AssetManager assets) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, new EpubEngine(doc, setting));
        return handle;
    }

    public static void closeHandle(Object doc, long handle) {
        EpubEngine e = HANDLES.remove(handle);
        if (e != null) {
            e.searching = false;
            synchronized (e) {
                e.generation++;
            }
            e.worker.shutdown();
        }
    }

    public static void loadFont(Object doc, long handle, String key, String path) {
        EpubEngine e = get(handle);
        if (e != null && path != null && new File(path).isFile()) {
            try {
                e.fonts.put(key, Typeface.createFromFile(path));
            } catch (RuntimeException ignored) {
                // an unreadable font leaves the default one
            }
        }
    }

    public static int errorCode(Object doc, long handle) {
        EpubEngine e = get(handle);
        return e == null ? ERROR_FILE : e.errorCode;
    }

    public static String errorMessage(Object doc, long handle) {
        EpubEngine e = get(handle);
        return e == null ? null : e.errorMessage;
    }

    public static boolean openEpubFile(Object doc, long handle, String path) throws IOException {
        EpubEngine e = get(handle);
        if (e == null || path == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(path)) {
            return e.open(in);
        }
    }

    public static boolean openXHtmlFile(Object doc, long handle, String path) {
        return false; // a lone XHTML file is no book this engine opens
    }

    public static boolean openBpubFile(Object doc, long handle, String path, String certPath, String deviceKey)
            throws IOException {
        EpubEngine e = get(handle);
        if (e == null || path == null) {
            return false;
        }
        if (isProtected(path)) {
            e.fail(ERROR_LICENCE, "no licence for this book");
            return false;
        }
        try (InputStream in = new FileInputStream(path)) {
            return e.open(in);
        }
    }

    /** A format that opens only with a certificate and its licence (FileFormat): none is verifiable here. */
    static boolean isProtected(String path) {
        int format = FileFormat.INSTANCE.getFileFormatByFileName(path);
        return format == FileFormat.BPUB || format == FileFormat.KPUB || format == FileFormat.BPDF
            || format == FileFormat.KPDF || format == FileFormat.BAUD;
    }

    public static boolean readCertFile(Object doc, long handle, String certPath) {
        EpubEngine e = get(handle);
        if (e == null || certPath == null) {
            return false;
        }
        e.cert = readCert(certPath);
        return e.cert != null;
    }

    static Properties readCert(String certPath) {
        try (InputStream in = new FileInputStream(certPath)) {
            Properties p = new Properties();
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            return p;
        } catch (IOException | IllegalArgumentException ex) {
            return null;
        }
    }

    public static String getCertMeta(Object doc, long handle, String key) {
        EpubEngine e = get(handle);
        return e == null || e.cert == null || key == null ? null : e.cert.getProperty(key);
    }

    public static String getCertBookNum(Object doc, long handle) {
        return getCertMeta(doc, handle, "book_num");
    }

    public static String getCertUserNum(Object doc, long handle) {
        return getCertMeta(doc, handle, "user_num");
    }

    public static boolean setKpcMemorySize(Object doc, long handle, long size) {
        return get(handle) != null && size >= 0;
    }

    /** The decrypted bytes of a protected book: none are kept, as no licence opens them. */
    public static void writeKpcData(Object doc, long handle, byte[] buff, int offset, int length) {
    }

    /** A protected book (.kpub): no licence is verifiable here, so it stays closed. */
    public static boolean openKpubFile(Object doc, long handle, String certPath) {
        EpubEngine e = get(handle);
        if (e != null) {
            e.fail(ERROR_LICENCE, "no licence for this book");
        }
        return false;
    }

    private void fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    private boolean open(InputStream in) {
        try {
            book = EpubBook.read(in);
        } catch (IOException ex) {
            fail(ERROR_FILE, ex.getMessage());
            return false;
        }
        errorCode = 0;
        errorMessage = null;
        Thread opener = Thread.currentThread();
        worker.execute(() -> {
            waitUntilOpenReturned(opener);
            readingContainerFinished();
        });
        return true;
    }

    /**
     * EpubDocument sets where to start reading only after the open call returns, so the container is
     * reported once the opening thread has left EpubDocument's open methods.
     */
    private void waitUntilOpenReturned(Thread opener) {
        String docClass = doc.getClass().getName();
        for (int i = 0; i < 10000 && opener.isAlive(); i++) {
            boolean opening = false;
            for (StackTraceElement f : opener.getStackTrace()) {
                if (f.getClassName().equals(docClass) && f.getMethodName().startsWith("open")) {
                    opening = true;
                    break;
                }
            }
            if (!opening) {
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private void readingContainerFinished() {
        PublicationMetaData meta = new PublicationMetaData();
        meta.setTitle(book.title);
        meta.setCreator(book.creator);
        meta.setPublisher(book.publisher);
        Spine spine = new Spine();
        for (int i = 0; i < book.spine.size(); i++) {
            ItemRef ref = new ItemRef();
            ref.setIdref(book.spineIdrefs.get(i));
            ref.setHref(book.spine.get(i));
            spine.getDatas().add(ref);
        }
        NavMap navMap = new NavMap();
        for (EpubBook.NavEntry entry : book.nav) {
            NavPoint point = new NavPoint();
            point.setNavLabel(entry.label);
            point.setContent(entry.src);
            NavMapItem item = new NavMapItem();
            item.setDepth(entry.depth);
            item.setNavPoint(point);
            navMap.getDatas().add(item);
        }
        callback("onFinishedReadingContainer", book.rootFile, meta, spine, navMap);
    }

    // ---------------------------------------------------------------- callbacks

    /** Calls a notify method of the EpubDocument; what it throws goes to catchedNativeThrowale. */
    private Object callback(String name, Object... args) {
        Method m;
        synchronized (callbacks) {
            m = callbacks.get(name);
            if (m == null) {
                for (Method candidate : doc.getClass().getDeclaredMethods()) {
                    if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) {
                        candidate.setAccessible(true);
                        m = candidate;
                    }
                }
                if (m == null) {
                    throw new IllegalStateException("no callback " + name);
                }
                callbacks.put(name, m);
            }
        }
        try {
            return m.invoke(doc, args);
        } catch (InvocationTargetException ex) {
            if (!name.equals("catchedNativeThrowale")) {
                callback("catchedNativeThrowale", ex.getCause());
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return null;
    }

    /** Runs the callbacks gathered under the engine's lock, after it was released. */
    private static void run(List<Runnable> events) {
        for (Runnable r : events) {
            r.run();
        }
    }

    private void startCalculation(List<Runnable> ev) {
        if (calcAsked) {
            return;
        }
        calcAsked = true;
        int gen = generation;
        ev.add(() -> {
            Object needed = callback("onStartCalculation");
            if (Boolean.TRUE.equals(needed)) {
                worker.execute(() -> calculate(gen));
            }
        });
    }

    /** Measures every content of the spine not measured yet in this layout, then reports the total. */
    private void calculate(int gen) {
        while (true) {
            List<Runnable> ev = new ArrayList<>();
            synchronized (this) {
                if (gen != generation || book == null) {
                    return;
                }
                int next = -1;
                for (int i = 0; i < book.spine.size() && next == -1; i++) {
                    if (!measured.contains(book.spine.get(i))) {
                        next = i;
                    }
                }
                if (next == -1 && loadingUnsent > 0) {
                    try {
                        wait(10); // woken when a loading report has run
                    } catch (InterruptedException ex) {
                        return;
                    }
                    continue;
                }
                if (next == -1) {
                    if (!calcReported) {
                        calcReported = true;
                        int total = totalPages();
                        int viewHeight = setting.getHeight();
                        ev.add(() -> callback("onFinishedCalculation", total, viewHeight));
                        preloadNeighbours(ev); // measuring may have closed them
                    }
                } else {
                    report(next, ev);
                }
            }
            if (ev.isEmpty()) {
                return;
            }
            run(ev);
        }
    }

    // ---------------------------------------------------------------- layout

    private boolean twoPages() {
        return setting.isTwoPageView();
    }

    private boolean scrolling() {
        return setting.isScrollView();
    }

    private int pageWidth() {
        return twoPages() ? (setting.getWidth() - setting.getCenterMargin()) / 2 : setting.getWidth();
    }

    /** A CSS length: "16pt" and "16px" as is, "1.5em" and "150%" relative to base. */
    private static float length(String value, float base) {
        if (value != null) {
            String v = value.trim().toLowerCase(Locale.ROOT);
            float scale = v.endsWith("%") ? base / 100 : v.endsWith("em") ? base : 1;
            try {
                return Float.parseFloat(v.replaceAll("[^0-9.]", "")) * scale;
            } catch (NumberFormatException ignored) {
                // not a number: the base
            }
        }
        return base;
    }

    private int index(String content) {
        if (book == null || content == null) {
            return -1;
        }
        int hash = content.lastIndexOf('#');
        String href = hash == -1 ? content : content.substring(0, hash);
        int i = book.spine.indexOf(href);
        if (i == -1 && !book.rootDir.isEmpty() && href.startsWith(book.rootDir)) {
            i = book.spine.indexOf(href.substring(book.rootDir.length()));
        }
        return i;
    }

    private EpubLayout layout(int index) {
        String href = book.spine.get(index);
        EpubLayout l = layouts.get(href);
        if (l == null) {
            float spacing = length(setting.getLineHeight(), 1);
            Typeface face = setting.getFamilyName() == null ? null : fonts.get(setting.getFamilyName());
            l = new EpubLayout(book, book.content(href), pageWidth(), setting.getHeight(), textSize(),
                spacing, face);
            layouts.put(href, l);
        }
        return l;
    }

    /** The text size of the settings, in pixels. */
    private float textSize() {
        return length(setting.getFontSize(), 16) * (setting.getDensity() > 0 ? setting.getDensity() : 1f);
    }

    private EpubLayout layout(String content) {
        int i = index(content);
        return i == -1 ? null : layout(i);
    }

    /** Lays out a content and, unless it is already reported as loaded, reports it. */
    private EpubLayout report(int index, List<Runnable> ev) {
        EpubLayout l = layout(index);
        String href = book.spine.get(index);
        if (!loaded.contains(href)) {
            startCalculation(ev);
            loaded.add(href);
            measured.add(href);
            int pages = l.pageCount(), height = l.height;
            loadingUnsent++;
            ev.add(() -> {
                try {
                    callback("onFinishedLoading", href, pages, height);
                } finally {
                    synchronized (this) {
                        loadingUnsent--;
                        notifyAll();
                    }
                }
            });
        }
        return l;
    }

    private int totalPages() {
        int total = 0;
        for (String href : book.spine) {
            EpubLayout l = measured.contains(href) ? layouts.get(href) : null;
            if (l != null) {
                total += l.pageCount();
            } else if (calcData.containsKey(href)) {
                total += calcData.get(href)[0];
            } else {
                return -1;
            }
        }
        return total;
    }

    /** Pages of the contents before index, as far as they are known. */
    private int pagesBefore(int index) {
        int count = 0;
        for (int i = 0; i < index; i++) {
            String href = book.spine.get(i);
            EpubLayout l = layouts.get(href);
            if (l != null) {
                count += l.pageCount();
            } else if (calcData.containsKey(href)) {
                count += calcData.get(href)[0];
            }
        }
        return count;
    }

    private synchronized void relayout(List<Runnable> ev) {
        long first = -1;
        if (current != -1 && layouts.containsKey(book.spine.get(current))) {
            EpubLayout old = layouts.get(book.spine.get(current));
            first = scrolling() ? old.lineStart[old.lineAtPoint(scrollPoint)] : old.pageFirstObject(page);
        }
        generation++;
        layouts.clear();
        loaded.clear();
        measured.clear();
        calcData.clear();
        calcAsked = false;
        calcReported = false;
        if (current != -1) {
            startCalculation(ev);
            moveTo(current, first, ev);
        }
    }

    // ---------------------------------------------------------------- moves

    /** Shows the page (or scroll point) holding an object of a content. */
    private void moveTo(int index, long object, List<Runnable> ev) {
        EpubLayout l = report(index, ev);
        long o = Math.max(0, Math.min(object, Math.max(0, l.objectCount() - 1)));
        if (scrolling()) {
            showPoint(index, l.point(o), ev);
        } else {
            showPage(index, l.pageOf(o), ev);
        }
    }

    private void showPage(int index, int p, List<Runnable> ev) {
        EpubLayout l = report(index, ev);
        current = index;
        page = l.clampPage(p);
        scrollPoint = l.pageTop(page);
        String href = book.spine.get(index);
        int leftPage = page, leftPoint = l.pageTop(page);
        ev.add(() -> callback("onChangedPage", href, leftPage, leftPoint, 0));
        if (twoPages()) {
            int[] right = next(index, page, ev);
            if (right != null) {
                EpubLayout r = layout(right[0]);
                String rightHref = book.spine.get(right[0]);
                int rightPoint = r.pageTop(right[1]);
                ev.add(() -> callback("onChangedPage", rightHref, right[1], rightPoint, 1));
            }
        }
        preloadNeighbours(ev);
        ev.add(() -> callback("onInvalidate"));
    }

    private void showPoint(int index, int point, List<Runnable> ev) {
        EpubLayout l = report(index, ev);
        current = index;
        scrollPoint = Math.max(0, Math.min(point, l.height));
        page = l.pageAtPoint(scrollPoint);
        String href = book.spine.get(index);
        int p = page, pt = scrollPoint;
        ev.add(() -> callback("onChangedPage", href, p, pt, 0));
        preloadNeighbours(ev);
        ev.add(() -> callback("onInvalidate"));
    }

    /**
     * After the events before it have run (they may close contents), reports the contents just before
     * and after the shown ones unless they are still loaded, as an engine that preloads them does:
     * EpubDocument turns a page into a content only once it is reported loaded. The next one is
     * reported last, as the most recently used.
     */
    private void preloadNeighbours(List<Runnable> ev) {
        ev.add(() -> {
            List<Runnable> loads = new ArrayList<>();
            synchronized (this) {
                if (book == null || current == -1) {
                    return;
                }
                int[] right = rightPage();
                int last = right == null ? current : right[0];
                if (current > 0) {
                    report(current - 1, loads);
                }
                if (last + 1 < book.spine.size()) {
                    report(last + 1, loads);
                }
            }
            run(loads);
        });
    }

    /** The page after (index, p), laid out and reported; null at the end of the book. */
    private int[] next(int index, int p, List<Runnable> ev) {
        EpubLayout l = layout(index);
        if (p + 1 < l.pageCount()) {
            return new int[]{index, p + 1};
        }
        if (index + 1 < book.spine.size()) {
            report(index + 1, ev);
            return new int[]{index + 1, 0};
        }
        return null;
    }

    private int[] previous(int index, int p, List<Runnable> ev) {
        if (p > 0) {
            return new int[]{index, p - 1};
        }
        if (index > 0) {
            EpubLayout l = report(index - 1, ev);
            return new int[]{index - 1, l.pageCount() - 1};
        }
        return null;
    }

    /** The right page of the spread shown in two-page view; null when there is none. */
    private int[] rightPage() {
        if (!twoPages() || current == -1) {
            return null;
        }
        EpubLayout l = layout(current);
        if (page + 1 < l.pageCount()) {
            return new int[]{current, page + 1};
        }
        if (current + 1 < book.spine.size() && layouts.containsKey(book.spine.get(current + 1))) {
            return new int[]{current + 1, 0};
        }
        return null;
    }

    private synchronized List<Runnable> turn(boolean forward) {
        List<Runnable> ev = new ArrayList<>();
        if (book == null || current == -1) {
            return ev;
        }
        if (scrolling()) {
            scrollBy(forward ? setting.getHeight() : -setting.getHeight(), ev);
            return ev;
        }
        int[] target;
        if (forward) {
            int[] from = twoPages() ? rightPage() : new int[]{current, page};
            target = from == null ? null : next(from[0], from[1], ev);
        } else {
            target = previous(current, page, ev);
            if (target != null && twoPages()) {
                int[] before = previous(target[0], target[1], ev);
                target = before == null ? target : before;
            }
        }
        if (target == null) {
            target = new int[]{current, page};
        }
        showPage(target[0], target[1], ev);
        return ev;
    }

    /** Moves the scroll point by delta pixels, across contents; false when it cannot move. */
    private boolean scrollBy(int delta, List<Runnable> ev) {
        int margin = setting.getScrollMargin();
        int index = current;
        int point = scrollPoint + delta;
        EpubLayout l = report(index, ev);
        while (point >= l.height + margin && index + 1 < book.spine.size()) {
            point -= l.height + margin;
            l = report(++index, ev);
        }
        while (point < 0 && index > 0) {
            l = report(--index, ev);
            point += l.height + margin;
        }
        point = Math.max(0, Math.min(point, l.height));
        if (index == current && point == scrollPoint) {
            return false;
        }
        showPoint(index, point, ev);
        return true;
    }

    private interface Move {
        void apply(EpubEngine e, int index, List<Runnable> ev);
    }

    private static void load(long handle, String content, Move move) {
        EpubEngine e = get(handle);
        if (e == null) {
            return;
        }
        List<Runnable> ev = new ArrayList<>();
        synchronized (e) {
            int i = e.index(content);
            if (i == -1) {
                i = e.current == -1 && e.book != null && !e.book.spine.isEmpty() ? 0 : e.current;
            }
            if (i != -1) {
                move.apply(e, i, ev);
            }
        }
        run(ev);
    }

    public static void loadObject(Object doc, long handle, String content, long index) {
        load(handle, content, (e, i, ev) -> e.moveTo(i, index, ev));
    }

    public static void loadPage(Object doc, long handle, String content, int page) {
        load(handle, content, (e, i, ev) -> {
            if (e.scrolling()) {
                EpubLayout l = e.report(i, ev);
                e.showPoint(i, l.pageTop(page), ev);
            } else {
                e.showPage(i, page, ev);
            }
        });
    }

    public static void loadPoint(Object doc, long handle, String content, int point) {
        load(handle, content, (e, i, ev) -> {
            if (e.scrolling()) {
                e.showPoint(i, point, ev);
            } else {
                e.showPage(i, e.report(i, ev).pageAtPoint(point), ev);
            }
        });
    }

    public static void loadId(Object doc, long handle, String content, String id) {
        load(handle, content, (e, i, ev) -> e.moveTo(i, e.objectOfId(i, id), ev));
    }

    public static void loadSearch(Object doc, long handle, String content, long index, String query) {
        load(handle, content, (e, i, ev) -> {
            if (query != null && !query.isEmpty()) {
                e.searchMarks.add(new Object[]{e.book.spine.get(i),
                    new long[]{index, index + query.length(), Color.argb(71, 0xEE, 0x1C, 0x24), 0}});
            }
            e.moveTo(i, index, ev);
        });
    }

    private int objectOfId(int index, String id) {
        Integer o = id == null ? null : book.content(book.spine.get(index)).ids.get(id);
        return o == null ? 0 : o;
    }

    public static void nextPage(Object doc, long handle) {
        EpubEngine e = get(handle);
        if (e != null) {
            run(e.turn(true));
        }
    }

    public static void prevPage(Object doc, long handle) {
        EpubEngine e = get(handle);
        if (e != null) {
            run(e.turn(false));
        }
    }

    public static boolean scroll(Object doc, long handle, int offset) {
        EpubEngine e = get(handle);
        if (e == null) {
            return false;
        }
        List<Runnable> ev = new ArrayList<>();
        boolean moved;
        synchronized (e) {
            moved = e.book != null && e.current != -1 && e.scrollBy(-offset, ev);
        }
        run(ev);
        return moved;
    }

    /** Lays out a content for the caller, which reports it itself (EpubDocument.loadConent). */
    public static boolean loadContent(Object doc, long handle, String content) {
        EpubEngine e = get(handle);
        if (e == null) {
            return false;
        }
        List<Runnable> ev = new ArrayList<>();
        boolean ok;
        synchronized (e) {
            int i = e.index(content);
            ok = i != -1;
            if (ok) {
                e.layout(i);
                e.startCalculation(ev);
                e.loaded.add(e.book.spine.get(i));
                e.measured.add(e.book.spine.get(i));
            }
        }
        run(ev);
        return ok;
    }

    /** Lays out a content and reports it with onFinishedLoading. */
    public static void readContent(Object doc, long handle, String content) {
        EpubEngine e = get(handle);
        if (e == null) {
            return;
        }
        List<Runnable> ev = new ArrayList<>();
        synchronized (e) {
            int i = e.index(content);
            if (i != -1) {
                e.loaded.remove(e.book.spine.get(i));
                e.report(i, ev);
            }
        }
        run(ev);
    }

    public static void closeContent(Object doc, long handle, String content) {
        EpubEngine e = get(handle);
        if (e == null) {
            return;
        }
        boolean closed;
        synchronized (e) {
            closed = e.loaded.remove(content);
        }
        if (closed) {
            e.callback("onClosedContent", content);
        }
    }

    public static void setCalcData(Object doc, long handle, SpineItem[] items) {
        EpubEngine e = get(handle);
        if (e == null || items == null) {
            return;
        }
        synchronized (e) {
            for (SpineItem item : items) {
                e.calcData.put(item.getHref(), new int[]{item.getPageCount(), item.getHeight()});
            }
        }
    }

    public static boolean isCalcAll(Object doc, long handle) {
        EpubEngine e = get(handle);
        if (e == null || e.book == null) {
            return false;
        }
        synchronized (e) {
            return e.totalPages() != -1;
        }
    }

    // ---------------------------------------------------------------- relayout

    private static void change(long handle) {
        EpubEngine e = get(handle);
        if (e == null || e.book == null) {
            return;
        }
        List<Runnable> ev = new ArrayList<>();
        e.relayout(ev);
        run(ev);
    }

    public static void changeFont(Object doc, long handle, String family, String size, String lineHeight,
                                  boolean useCssFamily, boolean useCssStyle) {
        change(handle);
    }

    public static void changeFontFamily(Object doc, long handle, String family) {
        change(handle);
    }

    public static void changeFontSize(Object doc, long handle, String size) {
        change(handle);
    }

    public static void changeLineHeight(Object doc, long handle, String lineHeight) {
        change(handle);
    }

    public static void changeUseCssFontFamily(Object doc, long handle, boolean use) {
        change(handle);
    }

    public static void changeUseCssFontStyle(Object doc, long handle, boolean use) {
        change(handle);
    }

    public static void changeOnePageView(Object doc, long handle) {
        change(handle);
    }

    public static void changeTwoPageView(Object doc, long handle) {
        change(handle);
    }

    public static void changeScrollView(Object doc, long handle) {
        change(handle);
    }

    public static void changeSize(Object doc, long handle, int pageView, int width, int height, int centerMargin,
                                  int scrollMargin) {
        change(handle);
    }

    public static void changeDensity(Object doc, long handle, int width, int height, float density) {
        change(handle);
    }

    public static void changeTextColor(Object doc, long handle, int color, boolean use) {
        EpubEngine e = get(handle);
        if (e != null) {
            e.textColor = color;
            e.callback("onInvalidate");
        }
    }

    public static void changeTextAlign(Object doc, long handle, int align) {
        EpubEngine e = get(handle);
        if (e != null) {
            e.textAlign = align;
            e.callback("onInvalidate");
        }
    }

    // ---------------------------------------------------------------- queries

    private interface Query<T> {
        T answer(EpubEngine e);
    }

    private static <T> T query(long handle, T none, Query<T> q) {
        EpubEngine e = get(handle);
        if (e == null || e.book == null) {
            return none;
        }
        synchronized (e) {
            T answer = q.answer(e);
            return answer == null ? none : answer;
        }
    }

    private EpubLayout currentLayout() {
        return current == -1 ? null : layout(current);
    }

    public static String content(Object doc, long handle) {
        return query(handle, null, e -> e.current == -1 ? null : e.book.spine.get(e.current));
    }

    public static String leftContent(Object doc, long handle) {
        return content(doc, handle);
    }

    public static String rightContent(Object doc, long handle) {
        return query(handle, null, e -> {
            int[] r = e.rightPage();
            return r == null ? null : e.book.spine.get(r[0]);
        });
    }

    public static int page(Object doc, long handle) {
        return query(handle, 0, e -> e.page);
    }

    public static int leftPage(Object doc, long handle) {
        return page(doc, handle);
    }

    public static int rightPage(Object doc, long handle) {
        return query(handle, -1, e -> {
            int[] r = e.rightPage();
            return r == null ? -1 : r[1];
        });
    }

    public static int pageCount(Object doc, long handle) {
        return query(handle, 0, e -> e.current == -1 ? 0 : e.currentLayout().pageCount());
    }

    public static int pageCount(Object doc, long handle, String content) {
        return query(handle, 0, e -> {
            EpubLayout l = e.layout(content);
            return l == null ? 0 : l.pageCount();
        });
    }

    public static int contentHeight(Object doc, long handle) {
        return query(handle, 0, e -> e.current == -1 ? 0 : e.currentLayout().height);
    }

    public static int contentHeight(Object doc, long handle, String content) {
        return query(handle, 0, e -> {
            EpubLayout l = e.layout(content);
            return l == null ? 0 : l.height;
        });
    }

    public static int point(Object doc, long handle) {
        return query(handle, 0, e -> e.scrollPoint);
    }

    public static int offset(Object doc, long handle) {
        return query(handle, 0, e -> -e.scrollPoint);
    }

    public static int point(Object doc, long handle, String content, long objectIndex) {
        return query(handle, 0, e -> {
            EpubLayout l = e.layout(content);
            return l == null ? 0 : l.point(objectIndex);
        });
    }

    public static int point(Object doc, long handle, String content, String id) {
        return query(handle, 0, e -> {
            int i = e.index(content);
            return i == -1 ? 0 : e.layout(i).point(e.objectOfId(i, id));
        });
    }

    public static int getPage(Object doc, long handle, String content, long objectIndex) {
        return query(handle, 0, e -> {
            EpubLayout l = e.layout(content);
            return l == null ? 0 : l.pageOf(objectIndex);
        });
    }

    public static int getPage(Object doc, long handle, String content, String id) {
        return query(handle, 0, e -> {
            int i = e.index(content);
            return i == -1 ? 0 : e.layout(i).pageOf(e.objectOfId(i, id));
        });
    }

    public static int pageToPoint(Object doc, long handle, int page) {
        return query(handle, 0, e -> e.current == -1 ? 0 : e.currentLayout().pageTop(page));
    }

    public static int pointToPage(Object doc, long handle, int point) {
        return query(handle, 0, e -> e.current == -1 ? 0 : e.currentLayout().pageAtPoint(point));
    }

    public static int totalPage(Object doc, long handle) {
        return query(handle, 0, e -> e.current == -1 ? 0 : e.pagesBefore(e.current) + e.page);
    }

    public static int totalLeftPage(Object doc, long handle) {
        return totalPage(doc, handle);
    }

    public static int totalRightPage(Object doc, long handle) {
        return query(handle, -1, e -> {
            int[] r = e.rightPage();
            return r == null ? -1 : e.pagesBefore(r[0]) + r[1];
        });
    }

    public static int totalPageCount(Object doc, long handle) {
        return query(handle, -1, EpubEngine::totalPages);
    }

    public static long totalContentHeight(Object doc, long handle) {
        return query(handle, 0L, e -> {
            long height = 0;
            for (String href : e.book.spine) {
                EpubLayout l = e.layouts.get(href);
                if (l != null) {
                    height += l.height + e.setting.getScrollMargin();
                }
            }
            return height;
        });
    }

    /** First object shown. */
    public static long getObjectIndex(Object doc, long handle) {
        return query(handle, 0L, e -> {
            EpubLayout l = e.currentLayout();
            if (l == null) {
                return 0L;
            }
            return (long) (e.scrolling() ? l.lineStart[l.lineAtPoint(e.scrollPoint)] : l.pageFirstObject(e.page));
        });
    }

    /** The object after the last one shown in the current content. */
    public static long getObjectCount(Object doc, long handle) {
        return query(handle, 0L, e -> {
            EpubLayout l = e.currentLayout();
            if (l == null) {
                return 0L;
            }
            if (e.scrolling()) {
                return (long) l.lineEnd[l.lineAtPoint(e.scrollPoint + e.setting.getHeight())];
            }
            int[] r = e.rightPage();
            return (long) (r != null && r[0] == e.current ? l.pageEndObject(r[1]) : l.pageEndObject(e.page));
        });
    }

    public static long getObjectIndex(Object doc, long handle, String location, int page) {
        return query(handle, 0L, e -> {
            EpubLayout l = e.layout(location);
            return l == null ? 0L : (long) l.pageFirstObject(page);
        });
    }

    public static long getObjectCount(Object doc, long handle, String location, int page) {
        return query(handle, 0L, e -> {
            EpubLayout l = e.layout(location);
            return l == null ? 0L : (long) l.pageEndObject(page);
        });
    }

    public static long getObjectIndex(Object doc, long handle, String location, Point point) {
        return query(handle, -1L, e -> {
            Hit hit = e.hit(point, true);
            return hit == null ? -1L : (long) hit.object;
        });
    }

    /** An object under a point of the view: its content, layout, page and index. */
    private static final class Hit {
        String content;
        EpubLayout layout;
        int page;
        int object;
        float pageLeft;
    }

    private Hit hit(Point point, boolean nearest) {
        if (point == null || current == -1) {
            return null;
        }
        float px = point.x - drawLeft;
        float py = point.y - drawTop;
        Hit hit = new Hit();
        int index = current;
        hit.page = page;
        if (twoPages() && px > pageWidth() + setting.getCenterMargin() / 2f) {
            int[] r = rightPage();
            if (r == null) {
                return null;
            }
            index = r[0];
            hit.page = r[1];
            hit.pageLeft = pageWidth() + setting.getCenterMargin();
        }
        hit.content = book.spine.get(index);
        hit.layout = layout(index);
        if (scrolling()) {
            py += scrollPoint - hit.layout.pageTop(hit.page);
        }
        hit.object = hit.layout.objectAt(hit.page, px - hit.pageLeft, py, nearest);
        return hit.object < 0 || hit.object >= hit.layout.objectCount() ? null : hit;
    }

    private ObjectInfo info(Point point, boolean nearest) {
        Hit hit = hit(point, nearest);
        if (hit == null) {
            return null;
        }
        ObjectInfo info = new ObjectInfo();
        info.setContent(hit.content);
        info.setObjectIndex(hit.object);
        char c = hit.layout.content.text.charAt(hit.object);
        String link = c == EpubBook.IMAGE ? null : hit.layout.content.link(hit.object);
        tappedLink = link;
        info.setType(c == EpubBook.IMAGE ? 1 : link != null ? 2 : 0);
        info.setSrc(link != null ? link : hit.layout.content.images.get(hit.object));
        info.setText(c == EpubBook.IMAGE ? null : String.valueOf(c));
        info.setRect(viewRect(hit.layout, hit.object, hit.pageLeft));
        return info;
    }

    private Rect viewRect(EpubLayout l, long object, float pageLeft) {
        Rect r = l.objectRect(object);
        int dy = scrolling() ? l.pageTop(l.pageOf(object)) - scrollPoint : 0;
        r.offset(Math.round(drawLeft + pageLeft), Math.round(drawTop) + dy);
        return r;
    }

    public static ObjectInfo getObjectInfo(Object doc, long handle, Point cursor, boolean isFindNearest) {
        return query(handle, null, e -> e.info(cursor, isFindNearest));
    }

    public static ObjectInfo getObjectInfo2(Object doc, long handle, Point cursor, boolean isFindNearest) {
        return query(handle, null, e -> e.info(cursor, isFindNearest));
    }

    public static long getLineObjectCount(Object doc, long handle, Point point) {
        return query(handle, 0L, e -> {
            Hit hit = e.hit(point, true);
            if (hit == null) {
                return 0L;
            }
            int line = hit.layout.lineOf(hit.object);
            return (long) (hit.layout.lineEnd[line] - hit.layout.lineStart[line]);
        });
    }

    /** Rect of an object in view coordinates while its page is shown; null otherwise. */
    public static Rect getObjectRect(Object doc, long handle, String content, long objectIndex) {
        return query(handle, null, e -> {
            int i = e.index(content);
            if (i == -1 || e.current == -1) {
                return null;
            }
            EpubLayout l = e.layout(i);
            if (objectIndex < 0 || objectIndex >= l.objectCount()) {
                return null;
            }
            int p = l.pageOf(objectIndex);
            if (i == e.current && (p == e.page || e.scrolling())) {
                return e.viewRect(l, objectIndex, 0);
            }
            int[] r = e.rightPage();
            if (r != null && r[0] == i && r[1] == p) {
                return e.viewRect(l, objectIndex, e.pageWidth() + e.setting.getCenterMargin());
            }
            return null;
        });
    }

    public static Rect getObjectRectInPage(Object doc, long handle, String content, int page, long objectIndex) {
        return query(handle, null, e -> {
            EpubLayout l = e.layout(content);
            if (l == null || objectIndex < 0 || objectIndex >= l.objectCount() || l.pageOf(objectIndex) != page) {
                return null;
            }
            return l.objectRect(objectIndex);
        });
    }

    public static boolean hasNextObjectOnView(Object doc, long handle, Point point) {
        return query(handle, false, e -> {
            Hit hit = e.hit(point, true);
            return hit != null && hit.object + 1 < hit.layout.pageEndObject(hit.page);
        });
    }

    public static boolean hasPreviousObjectInContent(Object doc, long handle, Point point) {
        return query(handle, false, e -> {
            Hit hit = e.hit(point, true);
            return hit != null && hit.object > 0;
        });
    }

    public static boolean hasNextObjectInContent(Object doc, long handle, Point point) {
        return query(handle, false, e -> {
            Hit hit = e.hit(point, true);
            return hit != null && hit.object + 1 < hit.layout.objectCount();
        });
    }

    public static boolean isLastLineInContent(Object doc, long handle, Point point) {
        return query(handle, false, e -> {
            Hit hit = e.hit(point, true);
            return hit != null && hit.layout.lineOf(hit.object) == hit.layout.lineStart.length - 1;
        });
    }

    public static boolean isFirstLineInContent(Object doc, long handle, Point point) {
        return query(handle, false, e -> {
            Hit hit = e.hit(point, true);
            return hit != null && hit.layout.lineOf(hit.object) == 0;
        });
    }

    private String text(String content, long start, long end, boolean tags, boolean oneLine) {
        int i = index(content);
        if (i == -1) {
            return null;
        }
        EpubBook.Content c = book.content(book.spine.get(i));
        int s = (int) Math.max(0, Math.min(start, c.text.length()));
        int t = (int) Math.max(s, Math.min(end, c.text.length()));
        StringBuilder out = new StringBuilder();
        for (int k = s; k < t; k++) {
            char ch = c.text.charAt(k);
            if (ch == EpubBook.IMAGE) {
                if (tags) {
                    out.append("<img src=\"").append(c.images.get(k)).append("\"/>");
                }
            } else if (ch == '\n' && oneLine) {
                out.append(' ');
            } else if (tags && (ch == '<' || ch == '>' || ch == '&')) {
                out.append(ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : "&amp;");
            } else if (ch == '\n' && tags) {
                out.append("<br/>");
            } else {
                out.append(ch);
            }
        }
        return oneLine ? out.toString().trim() : out.toString();
    }

    public static String objectText(Object doc, long handle, String content, long start, long end) {
        return query(handle, null, e -> e.text(content, start, end, false, true));
    }

    public static String selectionText(Object doc, long handle, String location, long start, long end) {
        return query(handle, null, e -> e.text(location, start, end, false, false));
    }

    public static String selectionTextWithTag(Object doc, long handle, String location, long start, long end) {
        return query(handle, null, e -> e.text(location, start, end, true, false));
    }

    /** Bytes of an image, by zip path or OPF-relative href. */
    public static byte[] getImage(Object doc, long handle, String key) {
        return query(handle, null, e -> key == null ? null : e.book.bytes(key));
    }

    /** The sentence that holds an object (or starts the page), cut at the page end when asked. */
    private SentenceText sentence(String content, int p, long start, boolean stripPage) {
        int i = index(content);
        if (i == -1) {
            return null;
        }
        EpubLayout l = layout(i);
        String text = l.content.text;
        int from = (int) start;
        if (from < l.pageFirstObject(p) || from >= l.pageEndObject(p)) {
            from = l.pageFirstObject(p);
        }
        while (from < text.length() && Character.isWhitespace(text.charAt(from))) {
            from++;
        }
        if (from >= text.length()) {
            return null;
        }
        int to = from;
        int limit = stripPage ? Math.max(from + 1, l.pageEndObject(p)) : text.length();
        while (to < limit) {
            char c = text.charAt(to++);
            if (c == '.' || c == '?' || c == '!' || c == '\n' || c == '\u3002') {
                break;
            }
        }
        SentenceText s = new SentenceText();
        s.setContent(book.spine.get(i));
        s.setStart(from);
        s.setEnd(to);
        s.setText(text.substring(from, to).replace(EpubBook.IMAGE, ' ').trim());
        s.setPage(l.pageOf(from));
        return s;
    }

    public static SentenceText getContentSentencePage(Object doc, long handle, String content, int page, long cpStart,
                                                      boolean stripPage) {
        return query(handle, null, e -> e.sentence(content, page, cpStart, stripPage));
    }

    public static SentenceText getContentSentenceScroll(Object doc, long handle, String content, int offset,
                                                        long cpStart) {
        return query(handle, null, e -> {
            EpubLayout l = e.layout(content);
            SentenceText s = l == null ? null : e.sentence(content, l.pageAtPoint(-offset), cpStart, false);
            if (s != null) {
                s.setOffset(offset);
            }
            return s;
        });
    }

    // ---------------------------------------------------------------- search

    /** Searches every content on a thread of its own; a callback answering false stops it. */
    public static void search(Object doc, long handle, String query, SearchContext opt, SearchResultCallback callback) {
        EpubEngine e = get(handle);
        if (e == null || e.book == null || callback == null) {
            return;
        }
        e.searching = true;
        Thread t = new Thread(() -> e.runSearch(query == null ? "" : query, opt, callback), "EpubEngine search");
        t.setDaemon(true);
        t.start();
    }

    private void runSearch(String query, SearchContext opt, SearchResultCallback callback) {
        int before = opt == null ? 10 : opt.getQutationBeforeCharCount();
        int after = opt == null ? 30 : opt.getQutationAfterCharCount();
        boolean save = opt != null && opt.isSaveSearchData();
        int color = opt == null ? Color.YELLOW : opt.getSearchColor();
        String needle = query.toLowerCase(Locale.ROOT);
        try {
            for (String href : new ArrayList<>(book.spine)) {
                if (needle.isEmpty() || !searching) {
                    break;
                }
                String text = book.content(href).text;
                String hay = text.toLowerCase(Locale.ROOT);
                for (int at = hay.indexOf(needle); at != -1 && searching; at = hay.indexOf(needle, at + needle.length())) {
                    String quote = text.substring(Math.max(0, at - before), Math.min(text.length(), at + needle.length() + after))
                        .replace('\n', ' ').replace(EpubBook.IMAGE, ' ');
                    if (save) {
                        synchronized (this) {
                            searchMarks.add(new Object[]{href, new long[]{at, at + needle.length(), color, 0}});
                        }
                    }
                    if (!callback.onSearchResult(href, at, quote)) {
                        searching = false;
                    }
                }
            }
        } finally {
            searching = false;
            callback.onFinishedSearch();
        }
    }

    public static void stopSearch(Object doc, long handle) {
        EpubEngine e = get(handle);
        if (e != null) {
            e.searching = false;
        }
    }

    public static void clearSearchData(Object doc, long handle) {
        EpubEngine e = get(handle);
        if (e != null) {
            synchronized (e) {
                e.searchMarks.clear();
            }
        }
    }

    // ---------------------------------------------------------------- scraps and selection

    private static void scraps(long handle, String content, Query<Void> change) {
        EpubEngine e = get(handle);
        if (e == null || content == null) {
            return;
        }
        synchronized (e) {
            change.answer(e);
        }
    }

    public static void addScrap(Object doc, long handle, String content, long start, long end, int infoType, int type,
                                int color) {
        scraps(handle, content, e -> {
            e.scraps.computeIfAbsent(content, k -> new ArrayList<>()).add(new long[]{start, end, infoType, type, color});
            return null;
        });
    }

    public static void removeScrap(Object doc, long handle, String content, long start, long end) {
        scraps(handle, content, e -> {
            List<long[]> list = e.scraps.get(content);
            if (list != null) {
                list.removeIf(s -> s[0] == start && s[1] == end);
            }
            return null;
        });
    }

    public static void modifyScrap(Object doc, long handle, String content, long start, long end, int type, int color) {
        scraps(handle, content, e -> {
            for (long[] s : e.scraps.getOrDefault(content, new ArrayList<>())) {
                if (s[0] == start && s[1] == end) {
                    s[3] = type;
                    s[4] = color;
                }
            }
            return null;
        });
    }

    public static void migrationMemo(Object doc, long handle, String content, long start, long end, int infoType) {
        scraps(handle, content, e -> {
            for (long[] s : e.scraps.getOrDefault(content, new ArrayList<>())) {
                if (s[0] == start && s[1] == end) {
                    s[2] = infoType;
                }
            }
            return null;
        });
    }

    public static void drawSelection(Object doc, long handle, String content, long start, long end, int type,
                                     int color, boolean callInvalidate) {
        EpubEngine e = get(handle);
        if (e == null) {
            return;
        }
        synchronized (e) {
            e.selectionContent = content;
            e.selection = new long[]{Math.min(start, end), Math.max(start, end), color, type == 1 ? 1 : 0};
        }
        if (callInvalidate) {
            e.callback("onInvalidate");
        }
    }

    public static void clearSelection(Object doc, long handle) {
        EpubEngine e = get(handle);
        if (e != null) {
            synchronized (e) {
                e.selection = null;
                e.selectionContent = null;
            }
            e.callback("onInvalidate");
        }
    }

    public static void setSurfaceResources(Object doc, long handle, Bitmap startCursor, Bitmap endCursor, Bitmap memoIcon) {
        EpubEngine e = get(handle);
        if (e != null) {
            e.startCursor = startCursor;
            e.endCursor = endCursor;
        }
    }

    // the selection's look is drawn from drawSelection's colour and the cursor bitmaps
    public static void setSelectionRect(Object doc, long handle, int left, int top, int width, int height, int color) {
    }

    public static void setSelectionCursorRect(Object doc, long handle, int flag, int left, int top, int width, int height) {
    }

    public static void setSelectionBarRect(Object doc, long handle, int flag, int left, int top, int width, int height,
                                           int color) {
    }

    // ---------------------------------------------------------------- drawing

    /** Draws the page (or spread, or scroll band) shown into the bitmap at (left, top). */
    public static void draw(Object doc, long handle, Bitmap bitmap, float left, float top, float width, float height) {
        EpubEngine e = get(handle);
        if (e == null || bitmap == null) {
            return;
        }
        List<Runnable> ev = new ArrayList<>();
        synchronized (e) {
            if (e.book == null || e.current == -1) {
                return;
            }
            e.drawLeft = left;
            e.drawTop = top;
            Canvas canvas = new Canvas(bitmap);
            canvas.clipRect(left, top, left + width, top + height);
            EpubLayout l = e.layout(e.current);
            if (e.scrolling()) {
                int first = l.lineAtPoint(e.scrollPoint);
                int last = l.lineAtPoint(e.scrollPoint + e.setting.getHeight());
                e.drawLines(canvas, l, first, last, e.scrollPoint, left, top, ev);
            } else {
                e.drawLines(canvas, l, l.pageFirstLine[e.page], l.lastLine(e.page), l.pageTop(e.page), left, top, ev);
                int[] r = e.rightPage();
                if (r != null) {
                    EpubLayout rl = e.layout(r[0]);
                    float rightLeft = left + e.pageWidth() + e.setting.getCenterMargin();
                    e.drawLines(canvas, rl, rl.pageFirstLine[r[1]], rl.lastLine(r[1]), rl.pageTop(r[1]), rightLeft, top, ev);
                }
            }
            if (e.footnoteOpen && e.tappedLink != null) {
                e.drawFootnote(canvas, left, top, width, height);
            }
        }
        run(ev);
    }

    /** The paragraph a footnote link points at, in a box over the lower part of the view. */
    private void drawFootnote(Canvas canvas, float left, float top, float width, float height) {
        int i = index(tappedLink);
        if (i == -1) {
            return;
        }
        EpubBook.Content c = book.content(book.spine.get(i));
        int hash = tappedLink.indexOf('#');
        int start = objectOfId(i, hash == -1 ? null : tappedLink.substring(hash + 1));
        int end = c.text.indexOf('\n', start);
        String note = c.text.substring(start, end == -1 ? c.text.length() : end).replace(String.valueOf(EpubBook.IMAGE), "");
        android.text.TextPaint paint = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize() * 0.85f);
        int margin = Math.round(width / 20);
        android.text.StaticLayout text = android.text.StaticLayout.Builder
            .obtain(note, 0, note.length(), paint, Math.max(1, Math.round(width) - 4 * margin)).build();
        float boxTop = top + height - text.getHeight() - 3 * margin;
        paint.setColor(Color.rgb(250, 246, 232));
        canvas.drawRect(left + margin, boxTop, left + width - margin, top + height - margin, paint);
        paint.setColor(Color.DKGRAY);
        canvas.save();
        canvas.translate(left + 2 * margin, boxTop + margin);
        text.draw(canvas);
        canvas.restore();
    }

    public static void drawPage(Object doc, long handle, String content, int page, Bitmap bitmap, float destLeft,
                                float destTop, float destWidth, float destHeight) {
        EpubEngine e = get(handle);
        if (e == null || bitmap == null) {
            return;
        }
        synchronized (e) {
            EpubLayout l = e.layout(content);
            if (l != null) {
                int p = l.clampPage(page);
                e.drawLines(new Canvas(bitmap), l, l.pageFirstLine[p], l.lastLine(p), l.pageTop(p), destLeft, destTop,
                    new ArrayList<>());
            }
        }
    }

    public static void drawOffest(Object doc, long handle, String content, int offset, Bitmap bitmap, float destLeft,
                                  float destTop, float destWidth, float destHeight) {
        EpubEngine e = get(handle);
        if (e == null || bitmap == null) {
            return;
        }
        synchronized (e) {
            EpubLayout l = e.layout(content);
            if (l != null) {
                int point = -offset;
                e.drawLines(new Canvas(bitmap), l, l.lineAtPoint(point), l.lineAtPoint(point + (int) destHeight), point,
                    destLeft, destTop, new ArrayList<>());
            }
        }
    }

    private void drawLines(Canvas canvas, EpubLayout l, int first, int last, int offset, float left, float top,
                           List<Runnable> ev) {
        String href = l.content.href;
        List<long[]> marks = new ArrayList<>();
        List<long[]> contentScraps = scraps.getOrDefault(href, new ArrayList<>());
        for (long[] s : contentScraps) {
            marks.add(new long[]{s[0], s[1], s[4], s[3] == 1 ? 1 : 0});
        }
        for (Object[] m : searchMarks) {
            if (href.equals(m[0])) {
                marks.add((long[]) m[1]);
            }
        }
        if (selection != null && href.equals(selectionContent)) {
            marks.add(selection);
        }
        int color = textColor != null ? textColor : setting.getTextColor();
        if (Color.alpha(color) == 0) {
            color = Color.BLACK;
        }
        l.draw(canvas, book, first, last, offset, left, top, color, textAlign == 1, marks.toArray(new long[0][]));
        int firstObject = l.lineStart[first], endObject = l.lineEnd[last];
        if (selection != null && href.equals(selectionContent)) {
            drawCursor(canvas, startCursor, l, selection[0], firstObject, endObject, offset, left, top, false);
            drawCursor(canvas, endCursor, l, selection[1] - 1, firstObject, endObject, offset, left, top, true);
        }
        // each scrap shown reports where it ends, for the memo buttons
        for (long[] s : contentScraps) {
            long end = Math.min(s[1], endObject) - 1;
            if (s[0] < endObject && s[1] > firstObject && end >= 0) {
                Rect r = l.objectRect(end);
                r.offset(Math.round(left), Math.round(top + l.lineTop[l.lineOf(end)] - offset - r.top));
                long start = s[0], stop = s[1];
                ev.add(() -> callback("onDrawSelectionStop", r, href, start, stop));
            }
        }
    }

    private static void drawCursor(Canvas canvas, Bitmap cursor, EpubLayout l, long object, int firstObject, int endObject,
                                   int offset, float left, float top, boolean after) {
        if (cursor == null || object < firstObject || object >= endObject) {
            return;
        }
        Rect r = l.objectRect(object);
        float x = left + (after ? r.right : r.left) - cursor.getWidth() / 2f;
        float y = top + l.lineTop[l.lineOf(object)] - offset + l.lineHeight;
        canvas.drawBitmap(cursor, x, y, null);
    }

    // ---------------------------------------------------------------- touch, media, footnotes

    /** True when the press lands on media; a plain book has none. */
    public static boolean touchDown(Object doc, long handle, Point point) {
        return false;
    }

    public static void touchMove(Object doc, long handle, Point point) {
    }

    public static void touchUp(Object doc, long handle, Point point) {
    }

    public static void touchCancelled(Object doc, long handle, Point point) {
    }

    public static void changedMediaVolume(Object doc, long handle, String content, String src, float volume) {
    }

    public static void changedMediaProgress(Object doc, long handle, String content, String src, float progress) {
    }

    public static void stoppedMedia(Object doc, long handle, String content, String src) {
    }

    public static void openFootnote(Object doc, long handle) {
        EpubEngine e = get(handle);
        if (e != null) {
            e.footnoteOpen = true;
            e.callback("onInvalidate");
        }
    }

    public static void closeFootnote(Object doc, long handle) {
        EpubEngine e = get(handle);
        if (e != null) {
            e.footnoteOpen = false;
            e.callback("onInvalidate");
        }
    }

    public static boolean isOpendFootnote(Object doc, long handle) {
        EpubEngine e = get(handle);
        return e != null && e.footnoteOpen;
    }
}
