/*
 * Stand-in for every server the app talks to over HTTP: the e-book store (order lists, download
 * certificates, previews, samples, purchases of the next volume, coupons, payment password), the
 * file and cover hosts, the library lend servers (B2B and book-live codes), the read-info sync
 * pages, device and push registration, notices, alarms, free gifts and the app version page. It
 * answers from its own state (Store), on the loopback address only, reading HTTP/1.1 itself on a
 * java.net.ServerSocket: the JDK's com.sun.net.httpserver refuses (400) request lines holding
 * characters the app sends unencoded, such as the braces of a member number.
 *
 * URL scheme: the app fetches "https://HOST/PATH?Q" as "http://127.0.0.1:PORT/HOST/PATH?Q"
 * (AppEnvironment.serverUrl with -Dmelveto.server=http://127.0.0.1:PORT). The first path segment
 * is taken as the host when it holds a dot; routing then goes by PATH, so a path without the host
 * works too. URLs the server hands out (download_url, contents_path, lendinfo_path, ...) are
 * written "https://HOST/PATH" like the app's own and reach this server through the same mapping.
 *
 * As a licence server it always refuses: cert_url is always empty, and the certificate pages
 * refuse a book in a protected format (.bpub, .kpub, .bpdf, .baud ...) with an error_num, so it is
 * never downloaded; a lend's license_path names a page that serves no licence. Payment with
 * bookcash, savemoney or a gift card answers unpaid unless a test called Store.setPaid. The login
 * page signs in one member only, reader1001 / 1234 (member 1001); any other pair, an empty password
 * included, is refused. Elsewhere a member is whoever the member_num names.
 *
 * Start: new StubServer().start(0) (0 = a free port) and stop(); or
 * java com.melveto.stub.server.StubServer [port].
 */
package com.melveto.stub.server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves each accepted connection on a pooled daemon thread. serve reads one request by hand.
 * handle then merges the query and any form body into one parameter map, where a body value
 * replaces a query value of the same key. It also drops a dotted first segment as the host and
 * logs the request in store.requests before route dispatches on the last segment. Covers, zip
 * packs and other files are answered by extension. Every .asp and .php page runs holding the
 * store's lock, so handlers change Store state one at a time. Generated file, cover and zip bytes
 * are built once per key and kept in cache under its own lock.
 */
public final class StubServer {
    private static final String FILES = "https://files.example";
    private static final String LIBRARY = "https://library.example/lend/";
    private static final String SECRET = "stub-lend-secret";

    private final Store store = new Store();
    private final Map<String, byte[]> cache = new HashMap<>();
    private ServerSocket socket;
    private ExecutorService executor;

    /** The state behind the replies; tests use its public methods. */
    public Store store() {
        return store;
    }

    /**
     * @param port 0 for a free port
     * @return the port it listens on (127.0.0.1 only)
     */
    public synchronized int start(int port) throws IOException {
        ServerSocket listening = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        socket = listening;
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        executor.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket connection = listening.accept();
                    executor.execute(() -> serve(connection));
                } catch (IOException | RejectedExecutionException e) {
                    return; // closed by stop()
                }
            }
        });
        return listening.getLocalPort();
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            executor.shutdownNow();
            socket = null;
        }
    }

    /** "http://127.0.0.1:PORT", the value for -Dmelveto.server. */
    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("StubServer listening on " + s.baseUrl());
        Thread.currentThread().join();
    }

    /** The B2B deep link's callUrl for a URL: AES/ECB/PKCS5 with the app's all-zero key, Base64. */
    public static String encryptCallUrl(String url) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(url.getBytes(StandardCharsets.UTF_8)));
    }

    /** The lend info page of a lend, as the library hands it out (for the b2b deep link). */
    public static String lendInfoUrl(int lendId) {
        return LIBRARY + lendId + "/lendinfo.asp";
    }

    // ---- HTTP ----

    private static final class Reply {
        int status = 200;
        String type = "text/xml; charset=utf-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply text(String type, String text) {
            Reply r = new Reply();
            r.type = type;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply xml(String xml) {
            return text("text/xml; charset=utf-8", xml);
        }

        static Reply status(int status, String message) {
            Reply r = text("text/plain; charset=utf-8", message);
            r.status = status;
            return r;
        }
    }

    /** One request per connection (answered with Connection: close); the request line is taken as it comes. */
    private void serve(Socket connection) {
        try (Socket c = connection) {
            c.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String requestLine = line(in);
            int first = requestLine == null ? -1 : requestLine.indexOf(' ');
            int last = requestLine == null ? -1 : requestLine.lastIndexOf(' ');
            if (first < 0 || last <= first) {
                return;
            }
            String method = requestLine.substring(0, first);
            String target = requestLine.substring(first + 1, last);
            int length = 0;
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = toInt(h.substring(15));
                }
            }
            String body = length > 0 ? new String(in.readNBytes(length), StandardCharsets.UTF_8) : null;
            Reply reply = handle(method, target, body);
            byte[] bytes = reply.body == null ? new byte[0] : reply.body;
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status)
                    .append(reply.status == 200 ? " OK" : reply.status == 404 ? " Not Found" : " Error").append("\r\n");
            head.append("Date: ").append(httpDate(System.currentTimeMillis())).append("\r\n");
            head.append("Content-Type: ").append(reply.type).append("\r\n");
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = c.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(method)) {
                out.write(bytes);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    /** A header line without its CRLF, decoded as UTF-8; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') {
                b.write(ch);
            }
        }
        return ch == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    private Reply handle(String method, String target, String body) {
        try {
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? null : target.substring(q + 1);
            int scheme = path.indexOf("://");
            if (scheme >= 0) { // an absolute target: keep its path
                int slash = path.indexOf('/', scheme + 3);
                path = slash < 0 ? "/" : path.substring(slash);
            }
            Map<String, String> p = new LinkedHashMap<>();
            parse(query, p);
            parse(body, p);
            List<String> segments = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    segments.add(decode(s));
                }
            }
            String host = !segments.isEmpty() && segments.get(0).contains(".") && segments.size() > 1 ? segments.remove(0) : "";
            synchronized (store) {
                store.requests.add(method + " " + target + (body == null || body.isEmpty() ? "" : " " + body));
            }
            return route(host, segments, p);
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.status(500, String.valueOf(e));
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String key = decode(i < 0 ? pair : pair.substring(0, i));
            if (!key.isEmpty()) {
                into.put(key, i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
    }

    /** URL-decodes; a value the app sent unencoded and that does not decode stays as it came. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private Reply route(String host, List<String> segments, Map<String, String> p) throws Exception {
        if (segments.isEmpty()) {
            return Reply.status(404, "no path");
        }
        String name = segments.get(segments.size() - 1);
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".png")) {
            return image(segments);
        }
        if (lower.endsWith(".zip")) {
            return zip(name);
        }
        if (!lower.endsWith(".asp") && !lower.endsWith(".php")) {
            return file(segments, name);
        }
        synchronized (store) {
            if (segments.size() >= 3 && "lend".equals(segments.get(segments.size() - 3))) {
                return lend(segments.get(segments.size() - 2), name, p);
            }
            switch (name) {
                case "b2c_order_book_file_list.asp": return orderFileList(p);
                case "b2c_order_down.asp": return orderDown(p);
                case "book_file_certificate.asp": return certificate(store.find(p.get("book_num"), p.get("split_num")), p);
                case "book_file_certificate_i.asp": return certificate(store.findI(p.get("expire_code"), p.get("file_code")), p);
                case "serial_file_certificate.asp": return certificate(store.find(p.get("serial_num"), p.get("split_num")), p);
                case "b2b_preview_check.asp": return previewCheck(p, "preview");
                case "prelisten_url_check.asp": return previewCheck(p, "prelisten");
                case "book_view.asp": return bookView(p);
                case "init_sample_list.asp":
                case "free_sample_list.asp": return samples();
                case "app_notice.asp": return notice(p);
                case "app_version.asp": return version(p);
                case "device_input.asp": return deviceInput(p);
                case "insert.php": return pmsInsert(p);
                case "device_member_input.asp": return deviceMember(p);
                case "device_delete.asp": return deviceDelete(p);
                case "app_tts_input.asp":
                case "view_history_input.asp": return report(name, p);
                case "freegift_new_date.asp": return freegiftNewDate();
                case "alarm_new_check.asp": return alarm(p);
                case "member_book_file_list.asp": return readInfoList(p);
                case "member_book_file_input.asp": return readInfoInput(p);
                case "member_book_file_delete.asp": return readInfoDelete(p);
                case "b2c_order_next.asp": return orderNext(p);
                case "b2c_order_cart.asp": return cart(p);
                case "b2c_order_process.asp": return process(p);
                case "b2c_order_freeticket.asp": return freeticket(p);
                case "member_coupon_list.asp": return couponList(p);
                case "coupon_discount.asp": return couponDiscount(p);
                case "validate_password.asp": return validatePassword(p);
                case "bcode.asp":
                case "booklive_lend.asp": return bookliveLend(p);
                case "mRoute.asp": return page(p);
                case "notice_view.asp": return document("이용약관", "제1조 (목적) 이 약관은 전자책 서비스의 이용 조건을 정합니다.");
                case "privacy.asp": return document("개인정보 처리방침", "수집하는 개인정보: 아이디, 회원 번호, 기기 키.");
                default: return Reply.status(404, "no page " + host + "/" + String.join("/", segments));
            }
        }
    }

    private static String errorRow(String num, String message) {
        return Xml.rows(new Xml.Row().put("error_num", num).put("error_message", message));
    }

    private static boolean has(Map<String, String> p, String key) {
        String v = p.get(key);
        return v != null && !v.isEmpty() && !"null".equals(v);
    }

    // ---- files ----

    private byte[] bytesOf(Store.Book b, String variant) throws IOException {
        String key = b.key() + "|" + variant;
        synchronized (cache) {
            byte[] bytes = cache.get(key);
            if (bytes == null) {
                boolean part = !"full".equals(variant);
                if ("pdf".equals(b.kind)) {
                    bytes = BookFiles.pdf(b, part ? 1 : 3);
                } else if ("audio".equals(b.kind)) {
                    bytes = BookFiles.audio(b, part ? 1 : 3);
                } else {
                    bytes = BookFiles.epub(b, part ? 1 : 3);
                }
                cache.put(key, bytes);
            }
            return bytes;
        }
    }

    static String plainExt(Store.Book b) {
        return "pdf".equals(b.kind) ? ".ppdf" : "audio".equals(b.kind) ? ".paud" : ".epub";
    }

    /**
     * Book files under any host: the last segment is {book_num}{split_num}{ext} (an iBook's
     * {file_code}{ext}). A preview or pre-listen folder serves the shortened plain file; a lend
     * folder serves only while the lend runs.
     */
    private Reply file(List<String> segments, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        Store.Book b;
        String variant = segments.contains("preview") || segments.contains("prelisten") ? "part" : "full";
        synchronized (store) {
            b = dot <= 0 ? null : store.findByStem(name.substring(0, dot));
            boolean full = "full".equals(variant);
            if (b == null || !full && !b.preview || !name.substring(dot).equals(full ? b.ext : plainExt(b))) {
                return Reply.status(404, "no file " + name);
            }
            int i = segments.indexOf("lend");
            if (i >= 0 && i + 1 < segments.size()) {
                Store.Lend l = store.findLend(toInt(segments.get(i + 1)));
                if (l == null || l.book != b || store.isOver(l)) {
                    return Reply.status(403, "lend is over");
                }
            }
        }
        Reply r = new Reply();
        r.type = "application/octet-stream";
        r.body = bytesOf(b, variant);
        r.headers.put("Last-Modified", httpDate(b.modified));
        return r;
    }

    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Covers: .../{size}/{folder}/{book_num}.jpg, .../{size}/{serial_num}.jpg, .../ibook/{code}/{file_code}.jpg. */
    private Reply image(List<String> segments) throws IOException {
        String name = segments.get(segments.size() - 1);
        String stem = name.substring(0, name.lastIndexOf('.'));
        Store.Book b = null;
        synchronized (store) {
            for (Store.Book o : store.books) {
                if (o.bookNum.equals(stem) && !stem.isEmpty() || o.expireCode != null && o.fileCode.equals(stem)) {
                    b = o;
                    break;
                }
            }
        }
        if (b == null) {
            return Reply.status(404, "no image " + name);
        }
        int width = segments.size() > 1 ? toInt(segments.get(0)) : -1;
        width = width == 150 || width == 200 || width == 270 ? width : 150;
        String key = "cover|" + b.key() + "|" + width;
        byte[] bytes;
        synchronized (cache) {
            bytes = cache.get(key);
            if (bytes == null) {
                bytes = BookFiles.jpeg(b.serial ? b.bookNum : b.key(), width, width * 7 / 5);
                cache.put(key, bytes);
            }
        }
        Reply r = new Reply();
        r.type = "image/jpeg";
        r.body = bytes;
        return r;
    }

    /** The font pack (a copy of a font this machine has, under the name the app lists) and the voice pack. */
    private Reply zip(String name) throws IOException {
        byte[] bytes;
        synchronized (cache) {
            bytes = cache.get(name);
            if (bytes == null) {
                if ("KOPUB_TTF_FONTS.zip".equals(name)) {
                    bytes = BookFiles.zipOf(fontFile(), "KoPubDotumMedium.ttf");
                } else if (name.startsWith("richard_en_us")) {
                    bytes = BookFiles.voiceZip("richard_en_us", "en_US");
                }
                if (bytes != null) {
                    cache.put(name, bytes);
                }
            }
        }
        if (bytes == null) {
            return Reply.status(404, "no file " + name);
        }
        Reply r = new Reply();
        r.type = "application/zip";
        r.body = bytes;
        return r;
    }

    private static File fontFile() {
        String set = System.getProperty("melveto.stub.font");
        if (set != null) {
            return new File(set);
        }
        File nanum = new File("/usr/share/fonts/truetype/nanum/NanumGothic.ttf");
        if (nanum.isFile()) {
            return nanum;
        }
        File[] dirs = new File("/usr/share/fonts/truetype").listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                File[] fonts = d.listFiles((dir, n) -> n.endsWith(".ttf"));
                if (fonts != null && fonts.length > 0) {
                    return fonts[0];
                }
            }
        }
        return null;
    }

    // ---- order lists and downloads ----

    private static String fileUrl(Store.Book b) {
        if (b.expireCode != null) {
            return FILES + "/ibook/" + b.expireCode + "/" + b.fileCode + b.ext;
        }
        return FILES + (b.serial ? "/serial/" + b.bookNum + "/" : "/book/") + b.stem() + b.ext;
    }

    private static String imageUrl(Store.Book b) {
        return "https://bookimg.ebookstore.example/ibook/" + b.expireCode + "/" + b.fileCode + ".jpg";
    }

    /** A book row with the attributes B2CWebService and B2CDownService read. */
    private Xml.Row bookRow(Store.Member m, Store.Owned w, Store.Book b) {
        Store.Book first = b.seriesNum.isEmpty() ? b : store.neighbour(b, 1 - b.volume);
        Xml.Row r = new Xml.Row()
                .put("user_num", m == null ? "" : Store.braced(m))
                .put("order_num", w == null ? "" : w.orderNum)
                .put("book_num", b.bookNum)
                .put("split_num", b.splitNum)
                .put("file_type", b.fileType)
                .put("title", b.title)
                .put("subtitle", b.subtitle)
                .put("author", b.author)
                .put("publisher", b.publisher)
                .put("service_type", w == null ? "buy" : w.serviceType)
                .put("expire_date", w == null ? "" : w.expireDate)
                .put("isbn", b.isbn)
                .put("fixed_price", b.ownPrice == null ? 0 : b.ownPrice)
                .put("series_num", b.seriesNum)
                .put("name", b.name)
                .put("reader_type", b.readerType)
                .put("order_time", w == null ? "" : w.orderTime)
                .put("before_series_num", "")
                .put("series_title", b.seriesTitle)
                .put("complete_yn", store.neighbour(b, 1) == null ? "Y" : "N")
                .put("cover_book_num", first == null ? b.bookNum : first.bookNum)
                .put("series_count", store.number(b))
                .put("order_rental_term", w == null ? 0 : b.term(w.serviceType))
                .put("set_yn", "N");
        if (b.expireCode != null) {
            r.put("expire_code", b.expireCode).put("file_code", b.fileCode).put("image_url", imageUrl(b))
                    .put("file_title", b.title).put("expire_time", w == null ? "" : w.expireDate);
        }
        return r;
    }

    /** A serial part's row (serial_num, split_num, serialcount ...). */
    private Xml.Row serialRow(Store.Member m, Store.Owned w, Store.Book b) {
        return new Xml.Row()
                .put("user_num", m == null ? "" : Store.braced(m))
                .put("order_num", w == null ? "" : w.orderNum)
                .put("serial_num", b.bookNum)
                .put("split_num", b.splitNum)
                .put("file_type", b.fileType)
                .put("title", b.title)
                .put("author", b.author)
                .put("publisher", b.publisher)
                .put("service_type", w == null ? "buy" : w.serviceType)
                .put("expire_date", w == null ? "" : w.expireDate)
                .put("serialcount", store.number(b))
                .put("isbn", b.isbn)
                .put("fixed_price", b.ownPrice == null ? 0 : b.ownPrice)
                .put("name", b.name)
                .put("order_time", w == null ? "" : w.orderTime)
                .put("order_rental_term", w == null ? 0 : b.term(w.serviceType));
    }

    /** The books of an order, or (with serial_num) its parts of that serial. */
    private Reply orderFileList(Map<String, String> p) {
        Store.Order o = store.findOrder(p.get("order_num"));
        List<Xml.Row> rows = new ArrayList<>();
        if (o != null) {
            Store.Member m = store.member(o.memberNum);
            String serial = p.get("serial_num");
            boolean first = true;
            for (Store.Owned w : o.items) {
                if (!has(p, "serial_num") && !w.book.serial) {
                    rows.add(bookRow(m, w, w.book));
                } else if (has(p, "serial_num") && w.book.serial && w.book.bookNum.equals(serial)) {
                    rows.add(serialRow(m, w, w.book).put("view_yn", first ? "Y" : "N").put("download_yn", "Y"));
                    first = false;
                }
            }
        }
        return Reply.xml(Xml.rows(rows));
    }

    /**
     * The store page's download callback (cb): the items of order_num, the one named by view
     * (book_num or serial_num) or else the first marked view_yn="Y"; without an order, a free
     * book_num for a reader who is not signed in (user_num "free").
     */
    private Reply orderDown(Map<String, String> p) {
        List<Xml.Row> rows = new ArrayList<>();
        Store.Order o = store.findOrder(p.get("order_num"));
        if (o != null) {
            Store.Member m = store.member(o.memberNum);
            String view = p.get("view");
            boolean viewed = false;
            for (Store.Owned w : o.items) {
                boolean v = !viewed && (!has(p, "view") || w.book.bookNum.equals(view));
                viewed |= v;
                Xml.Row r = w.book.serial ? serialRow(m, w, w.book) : bookRow(m, w, w.book);
                rows.add(r.put("view_yn", v ? "Y" : "N").put("download_yn", "Y"));
            }
        } else if (has(p, "book_num")) {
            Store.Book b = store.find(p.get("book_num"), has(p, "split_num") ? p.get("split_num") : null);
            if (b != null && Integer.valueOf(0).equals(b.ownPrice)) {
                Store.Member free = store.member("free");
                Xml.Row r = b.serial ? serialRow(free, null, b) : bookRow(free, null, b);
                rows.add(r.put("view_yn", "Y").put("download_yn", "Y"));
            }
        }
        return Reply.xml(Xml.rows(rows));
    }

    /** The formats that open without a licence. */
    private static final List<String> PLAIN = List.of(".epub", ".ppub", ".ppdf", ".paud");

    /**
     * Where to download an owned (or free) book. Registers the device to the member
     * within the device limit. Never names a certificate: a book in a protected format is refused.
     */
    private Reply certificate(Store.Book b, Map<String, String> p) {
        if (b == null) {
            return Reply.xml(errorRow("70001", "도서 정보가 없습니다."));
        }
        Store.Member m = store.member(p.get("member_num"));
        Store.Owned w = store.owned(m, b);
        if (w == null && !Integer.valueOf(0).equals(b.ownPrice)) {
            return Reply.xml(errorRow("70002", "구매하지 않았거나 이용 기간이 끝난 도서입니다."));
        }
        if (!PLAIN.contains(b.ext)) {
            return Reply.xml(errorRow("70004", "인증서를 발급할 수 없는 도서입니다."));
        }
        if (m != null && !"free".equals(m.num)) {
            String key = p.getOrDefault("devicekey", "").replace("-", "");
            if (key.isEmpty()) {
                return Reply.xml(errorRow("70003", "기기 정보가 없습니다."));
            }
            if (!m.devices.contains(key)) {
                if (m.devices.size() >= Store.MAX_DEVICES) {
                    return Reply.xml(Xml.rows(new Xml.Row().put("error_num", Store.ERROR_DEVICE_LIMIT)
                            .put("user_id", m.userId).put("download_url", "").put("cert_url", "")));
                }
                m.devices.add(key);
            }
        }
        return Reply.xml(Xml.rows(new Xml.Row()
                .put("error_num", "0")
                .put("download_url", fileUrl(b))
                .put("cert_url", "")
                .put("user_id", m == null ? "" : m.userId)
                .put("expire_date", w == null ? "" : w.expireDate)));
    }

    /** The preview (EPUB/PDF) or pre-listen (audio) file of a book, if it has one. */
    private Reply previewCheck(Map<String, String> p, String folder) {
        Store.Book b = store.find(p.get("book_num"), null);
        boolean ok = b != null && b.preview && ("prelisten".equals(folder) == "audio".equals(b.kind));
        return Reply.xml(Xml.rows(new Xml.Row()
                .put("preview_yn", ok ? "Y" : "N")
                .put("url", ok ? FILES + "/" + folder + "/" + b.stem() + plainExt(b) : "")));
    }

    /** A book's details. */
    private Reply bookView(Map<String, String> p) {
        Store.Book b = store.find(p.get("book_num"), null);
        if (b == null) {
            return Reply.xml(Xml.rows());
        }
        String folder = "audio".equals(b.kind) ? "prelisten" : "preview";
        return Reply.xml(Xml.rows(new Xml.Row()
                .put("title", b.title).put("subtitle", b.subtitle).put("publisher", b.publisher)
                .put("author", b.author).put("reader_type", b.readerType)
                .put("preview_url", b.preview ? FILES + "/" + folder + "/" + b.stem() + plainExt(b) : "")));
    }

    /** The free samples. */
    private Reply samples() {
        List<Xml.Row> rows = new ArrayList<>();
        for (Store.Book b : store.books) {
            if (b.sample) {
                rows.add(new Xml.Row().put("book_num", b.bookNum).put("split_num", b.splitNum)
                        .put("file_type", b.fileType).put("title", b.title).put("author", b.author)
                        .put("publisher", b.publisher).put("series_num", b.seriesNum));
            }
        }
        return Reply.xml(Xml.rows(rows));
    }

    // ---- notices, versions, devices, reports ----

    /** The notice running now for the os, or an empty reply when there is none. */
    private Reply notice(Map<String, String> p) {
        long now = System.currentTimeMillis();
        for (Store.Notice n : store.notices) {
            if (n.os.equals(p.getOrDefault("os", "android"))
                    && Store.parseTime(n.beginDate) <= now && now <= Store.parseTime(n.endDate)) {
                Store.Release latest = latest();
                return Reply.xml(new Xml().open("notice").leaf("id", n.id).leaf("os", n.os).leaf("os_version", "")
                        .leaf("app_name", "booklive").leaf("app_version", latest.version)
                        .leaf("version_int", latest.versionInt).leaf("begin_date", n.beginDate)
                        .leaf("end_date", n.endDate).leaf("title", n.title).leaf("message", n.message)
                        .leaf("url", n.url).close("notice").toString());
            }
        }
        return Reply.text("text/xml; charset=utf-8", "");
    }

    private Store.Release latest() {
        Store.Release best = store.releases.get(0);
        for (Store.Release r : store.releases) {
            if (r.versionInt > best.versionInt) {
                best = r;
            }
        }
        return best;
    }

    /** The latest release; must_yn is "Y" when any release newer than the caller's is required. */
    private Reply version(Map<String, String> p) {
        int mine = toInt(p.getOrDefault("version_int", "0"));
        boolean must = false;
        for (Store.Release r : store.releases) {
            must |= r.must && r.versionInt > mine;
        }
        Store.Release latest = latest();
        return Reply.xml(Xml.rows(new Xml.Row().put("version_int", latest.versionInt).put("version", latest.version)
                .put("must_yn", must ? "Y" : "N").put("url", latest.url)));
    }

    private Reply deviceInput(Map<String, String> p) {
        if (!has(p, "device_key")) {
            return Reply.xml(errorRow("1", "device_key가 없습니다."));
        }
        store.devices.put(p.get("device_key"), new LinkedHashMap<>(p));
        return Reply.xml(errorRow("0", ""));
    }

    /** The push vendor's registration (JSON). */
    private Reply pmsInsert(Map<String, String> p) {
        if (!has(p, "devicekey")) {
            return Reply.text("application/json; charset=utf-8", "{\"success\":\"false\",\"message\":\"no devicekey\"}");
        }
        store.devices.put(p.get("devicekey"), new LinkedHashMap<>(p));
        return Reply.text("application/json; charset=utf-8", "{\"success\":\"true\"}");
    }

    /** A signed-in member's device, within the device limit. */
    private Reply deviceMember(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        if (m == null || !has(p, "device_key")) {
            return Reply.xml(errorRow("1", "회원 또는 기기 정보가 없습니다."));
        }
        String key = p.get("device_key").replace("-", "");
        if (!m.devices.contains(key) && m.devices.size() >= Store.MAX_DEVICES) {
            return Reply.xml(errorRow(Store.ERROR_DEVICE_LIMIT, "등록 가능한 기기 수를 넘었습니다."));
        }
        m.devices.add(key);
        return Reply.xml(errorRow("0", ""));
    }

    /** Releases a device from the member (the device page's delete link). */
    private Reply deviceDelete(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        boolean removed = m != null && m.devices.remove(p.getOrDefault("device_key", "").replace("-", ""));
        return Reply.xml(removed ? errorRow("0", "") : errorRow("1", "등록되지 않은 기기입니다."));
    }

    private Reply report(String name, Map<String, String> p) {
        Map<String, String> r = new LinkedHashMap<>(p);
        r.put("page", name);
        r.put("time", Store.now());
        store.reports.add(r);
        return Reply.xml(errorRow("0", ""));
    }

    /** The newest date a free book joined the catalogue. */
    private Reply freegiftNewDate() {
        long newest = 0;
        for (Store.Book b : store.books) {
            if (Integer.valueOf(0).equals(b.ownPrice)) {
                newest = Math.max(newest, b.modified);
            }
        }
        return Reply.xml(Xml.rows(newest == 0 ? new Xml.Row[0]
                : new Xml.Row[]{new Xml.Row().put("new_date", Store.time(newest).substring(0, 10))}));
    }

    private Reply alarm(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        return Reply.text("application/json; charset=utf-8",
                "{\"new_notice_display_yn\":\"" + (m != null && m.newAlarm ? "Y" : "N") + "\"}");
    }

    // ---- read info (bookmarks, highlights, memos, last read position) ----

    private List<Store.ReadRow> rowsOf(Store.Member m, Map<String, String> p) {
        List<Store.ReadRow> list = new ArrayList<>();
        for (Store.ReadRow r : store.readRows) {
            if (r.memberNum.equals(m.num) && r.bookNum.equals(p.get("book_num"))
                    && r.splitNum.equals(String.valueOf(p.get("split_num"))) && r.fileType.equals(String.valueOf(p.get("file_type")))) {
                list.add(r);
            }
        }
        return list;
    }

    /** The row the uploaded position names: the one last-read row, else the same flag and range. */
    private Store.ReadRow sameRow(List<Store.ReadRow> rows, Map<String, String> p, String flag) {
        for (Store.ReadRow r : rows) {
            Map<String, String> a = r.attrs;
            if (flag.equals(a.get("scrapFlag")) && ("0".equals(flag)
                    || a.get("start_index").equals(p.get("start_index")) && a.get("end_index").equals(p.get("end_index"))
                    && String.valueOf(a.get("file_name")).equals(String.valueOf(p.get("file_name"))))) {
                return r;
            }
        }
        return null;
    }

    private Reply readInfoList(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        List<Store.ReadRow> rows = m == null ? new ArrayList<>() : rowsOf(m, p);
        if (has(p, "scrapFlag")) {
            rows.removeIf(r -> !p.get("scrapFlag").equals(r.attrs.get("scrapFlag")));
        }
        rows.sort((a, b) -> b.attrs.get("scrap_date").compareTo(a.attrs.get("scrap_date"))); // newest first
        List<Xml.Row> out = new ArrayList<>();
        for (Store.ReadRow r : rows) {
            Xml.Row x = new Xml.Row().put("num", r.num);
            r.attrs.forEach(x::put);
            out.add(x);
        }
        return Reply.xml(Xml.rows(out));
    }

    private static final String[] READ_ATTRS = {"scrap_date", "scrapFlag", "file_name", "start_index", "end_index",
            "pen_color", "memo", "scrap_title", "ratio", "OS_info", "deviceKey", "device_name"};

    private Reply readInfoInput(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        if (m == null || !has(p, "book_num") || !has(p, "scrap_date") || !has(p, "scrapFlag")
                || !p.getOrDefault("start_index", "").matches("-?\\d+")) {
            return Reply.xml(errorRow("1", "읽은 정보가 올바르지 않습니다."));
        }
        List<Store.ReadRow> rows = rowsOf(m, p);
        String flag = p.get("scrapFlag");
        boolean migrate = "3".equals(p.get("migration"));
        Store.ReadRow row = sameRow(rows, p, flag);
        if (row == null && migrate) {
            row = sameRow(rows, p, "3");
        }
        if (row == null) {
            row = new Store.ReadRow();
            row.num = store.nextReadNum++;
            row.memberNum = m.num;
            row.bookNum = p.get("book_num");
            row.splitNum = String.valueOf(p.get("split_num"));
            row.fileType = String.valueOf(p.get("file_type"));
            store.readRows.add(row);
        }
        row.attrs.clear(); // the upload replaces what the row held
        for (String a : READ_ATTRS) {
            if (p.containsKey(a)) {
                row.attrs.put(a, p.get(a));
            }
        }
        if (migrate) {
            row.attrs.put("scrapFlag", "3"); // a highlight that became a memo
        }
        if (!row.attrs.containsKey("end_index")) {
            row.attrs.put("end_index", row.attrs.get("start_index"));
        }
        return Reply.xml(Xml.rows(new Xml.Row().put("error_num", "0").put("num", row.num)));
    }

    private Reply readInfoDelete(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        if (m == null || !has(p, "book_num") || !has(p, "scrapFlag")) {
            return Reply.xml(errorRow("1", "읽은 정보가 올바르지 않습니다."));
        }
        List<Store.ReadRow> rows = rowsOf(m, p);
        Store.ReadRow row = sameRow(rows, p, p.get("scrapFlag"));
        if (row == null && "3".equals(p.get("migration"))) {
            row = sameRow(rows, p, "3");
        }
        if (row != null) {
            store.readRows.remove(row);
        }
        return Reply.xml(Xml.rows(new Xml.Row().put("error_num", "0").put("count", row == null ? 0 : 1)));
    }

    // ---- purchases ----

    private static final String[] SERVICE_TYPES = {"buy", "rental", "rental_10", "freeticket"};

    /** The book a purchase page names: serial_num (+split_num) or book_num (+split_num). */
    private Store.Book named(Map<String, String> p) {
        if (has(p, "serial_num")) {
            return store.find(p.get("serial_num"), has(p, "split_num") ? p.get("split_num") : null);
        }
        return has(p, "book_num") ? store.find(p.get("book_num"), has(p, "split_num") ? p.get("split_num") : null) : null;
    }

    /** An offer row: what the member may do with the book and at what price, with the member's balances. */
    private Xml.Row offer(Store.Member m, Store.Book b, String serviceType, String devicekey) {
        Xml.Row r = new Xml.Row().put("user_num", Store.braced(m));
        if (b == null) {
            return r.put("book_num", "").put("serial_num", "").put("error_num", "0");
        }
        String type = java.util.Arrays.asList(SERVICE_TYPES).contains(serviceType) ? serviceType : "buy";
        Store.Owned w = store.owned(m, b);
        Integer price = b.onSale ? b.price(type) : null;
        r.put("id", m.userId)
                .put("book_num", b.bookNum).put("split_num", b.splitNum).put("file_type", b.fileType)
                .put("series_num", b.seriesNum).put("serial_num", b.serial ? b.bookNum : "")
                .put("title", b.title).put("name", b.name).put("author", b.author).put("publisher", b.publisher)
                .put("sell_type", type).put("price", price == null ? "" : price);
        if (b.onSale) {
            r.put("own_price", b.ownPrice).put("rental_price", b.rentalPrice).put("long_term_rental_price", b.longRentalPrice)
                    .put("rental_term", b.rentalTerm).put("free_ticket_rental_term", b.rentalTerm)
                    .put("use_able_free_ticket_count", b.freeTicket ? m.freeTickets : 0);
        } else {
            r.child("<unable_message>판매가 중지된 도서입니다.</unable_message>");
        }
        return r.put("bookcash", m.bookcash).put("savemoney", m.savemoney).put("gift_card", m.giftCard)
                .put("password_view_yn", m.password.isEmpty() ? "N" : "Y")
                .put("password_input_yn", m.passwordRequired ? "Y" : "N")
                .put("devicekey", devicekey)
                .put("sell_yn", w == null ? "N" : "Y").put("view_yn", "Y")
                .put("order_num", w == null ? "" : w.orderNum)
                .put("expire_date", w == null ? "" : w.expireDate)
                .put("order_time", w == null ? "" : w.orderTime)
                .put("error_num", "0");
    }

    /** The next (flag=next) or previous volume or part of the one named; empty numbers when there is none. */
    private Reply orderNext(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        if (m == null) {
            return Reply.xml(errorRow("10001", "회원 정보가 없습니다."));
        }
        Store.Book b = named(p);
        if (b == null) {
            return Reply.xml(errorRow("20001", "도서 정보가 없습니다."));
        }
        Store.Book next = store.neighbour(b, "next".equals(p.get("flag")) ? 1 : -1);
        return Reply.xml(Xml.rows(offer(m, next, p.get("service_type"), p.get("devicekey"))));
    }

    private Reply cart(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        Store.Book b = named(p);
        String type = p.getOrDefault("service_type", "buy");
        if (m == null) {
            return Reply.xml(errorRow("10001", "회원 정보가 없습니다."));
        } else if (b == null) {
            return Reply.xml(errorRow("20001", "도서 정보가 없습니다."));
        } else if (store.owned(m, b) != null) {
            return Reply.xml(errorRow("20002", "이미 구매한 도서입니다."));
        } else if (!b.onSale || b.price(type) == null) {
            return Reply.xml(errorRow("20003", "구매할 수 없는 이용형태입니다."));
        }
        m.cart.removeIf(w -> w.book == b);
        Store.Owned w = new Store.Owned();
        w.book = b;
        w.serviceType = type;
        m.cart.add(w);
        return Reply.xml(errorRow("0", ""));
    }

    /** The rows of a completed order: each item bought, viewable, with its order number and term. */
    private Reply bought(Store.Member m, Store.Order o, String devicekey) {
        List<Xml.Row> rows = new ArrayList<>();
        for (Store.Owned w : o.items) {
            rows.add(offer(m, w.book, w.serviceType, devicekey));
        }
        return Reply.xml(Xml.rows(rows));
    }

    /**
     * Pays for a carted book: with a free ticket, at price 0 for a free book, or with a balance.
     * A payment with money completes only after a test called Store.setPaid for it.
     */
    private Reply process(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        if (m == null) {
            return Reply.xml(errorRow("10001", "회원 정보가 없습니다."));
        }
        Store.Owned item = null;
        for (Store.Owned w : m.cart) {
            Store.Book b = w.book;
            boolean match = has(p, "serial_num") ? b.serial && b.bookNum.equals(p.get("serial_num"))
                    && (!has(p, "split_num") || b.splitNum.equals(p.get("split_num")))
                    : has(p, "book_num") ? b.bookNum.equals(p.get("book_num"))
                    : !has(p, "series_num") || b.seriesNum.equals(p.get("series_num"));
            if (match) {
                item = w; // the latest carted match
            }
        }
        if (item == null) {
            return Reply.xml(errorRow("20010", "장바구니에 담긴 도서가 없습니다."));
        }
        Store.Book b = item.book;
        boolean ticket = "Y".equals(p.get("free_ticket_yn"));
        String type = ticket ? "freeticket" : p.getOrDefault("service_type", item.serviceType);
        Integer price = b.price(type);
        if (price == null) {
            return Reply.xml(errorRow("20003", "구매할 수 없는 이용형태입니다."));
        }
        if (ticket) {
            if (m.freeTickets <= 0) {
                return Reply.xml(errorRow("20030", "사용 가능한 이용권이 없습니다."));
            }
            m.freeTickets--;
        } else if (price > 0) {
            Store.Coupon coupon = null;
            for (Store.Coupon c : m.coupons) {
                if (!c.used && c.num.equals(p.get("member_coupon_num"))) {
                    coupon = c;
                }
            }
            int amount = price - (coupon == null ? 0 : Math.min(coupon.amount, price));
            if (toInt(p.getOrDefault("price", "")) != amount) {
                return Reply.xml(errorRow("20020", "결제 금액이 맞지 않습니다."));
            }
            if (!m.paid.remove(b.stem())) {
                return Reply.xml(errorRow("30001", "결제가 완료되지 않았습니다."));
            }
            String method = p.getOrDefault("paymethod", "");
            if ("bookcash".equals(method)) {
                m.bookcash -= amount;
            } else if ("savemoney".equals(method)) {
                m.savemoney -= amount;
            } else if ("gift_card".equals(method)) {
                m.giftCard -= amount;
            }
            if (coupon != null) {
                coupon.used = true;
            }
        } else if (toInt(p.getOrDefault("price", "0")) != 0) {
            return Reply.xml(errorRow("20020", "결제 금액이 맞지 않습니다."));
        }
        m.cart.remove(item);
        return bought(m, store.order(m, type, b), p.get("devicekey"));
    }

    /** Redeems a free ticket for the named book without the cart. */
    private Reply freeticket(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        Store.Book b = named(p);
        if (m == null) {
            return Reply.xml(errorRow("10001", "회원 정보가 없습니다."));
        } else if (b == null) {
            return Reply.xml(errorRow("20001", "도서 정보가 없습니다."));
        } else if (store.owned(m, b) != null) {
            return Reply.xml(errorRow("20002", "이미 구매한 도서입니다."));
        } else if (!b.freeTicket || m.freeTickets <= 0) {
            return Reply.xml(errorRow("20030", "사용 가능한 이용권이 없습니다."));
        }
        m.freeTickets--;
        return bought(m, store.order(m, "freeticket", b), p.get("devicekey"));
    }

    /** The member's unused coupons that the book's price can take. */
    private Reply couponList(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        Store.Book b = named(p);
        if (m == null || b == null) {
            return Reply.xml(errorRow("20001", "도서 정보가 없습니다."));
        }
        Xml.Row r = offer(m, b, p.get("service_type"), null);
        Integer price = b.price(p.getOrDefault("service_type", "buy"));
        for (Store.Coupon c : m.coupons) {
            if (!c.used && price != null && c.amount < price) {
                r.child("<coupon name=\"" + Xml.esc(c.name) + "\" member_coupon_num=\"" + Xml.esc(c.num) + "\"/>");
            }
        }
        return Reply.xml(Xml.rows(r));
    }

    private Reply couponDiscount(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        if (m != null) {
            for (Store.Coupon c : m.coupons) {
                if (!c.used && c.num.equals(p.get("member_coupon_num"))) {
                    int amount = has(p, "price") ? Math.min(c.amount, Math.max(0, toInt(p.get("price")))) : c.amount;
                    return Reply.xml(Xml.rows(new Xml.Row().put("error_num", "0").put("discount_amount", amount)));
                }
            }
        }
        return Reply.xml(Xml.rows(new Xml.Row().put("error_num", "20040")
                .put("error_message", "사용할 수 없는 쿠폰입니다.").put("discount_amount", 0)));
    }

    /** error_num "Y" when the password matches; password_input_yn then says whether to ask next time. */
    private Reply validatePassword(Map<String, String> p) {
        Store.Member m = store.member(p.get("member_num"));
        if (m == null || m.password.isEmpty() || !m.password.equals(p.get("password"))) {
            return Reply.xml(errorRow("N", "비밀번호가 일치하지 않습니다."));
        }
        m.passwordRequired = !"N".equals(p.get("password_input_yn"));
        return Reply.xml(errorRow("Y", ""));
    }

    // ---- library lends ----

    private static String hash(String otn) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((otn + ":" + SECRET).getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            b.append(String.format("%02x", d[i]));
        }
        return b.toString();
    }

    private static String contentsPath(Store.Lend l) {
        return FILES + "/lend/" + l.id + "/" + l.book.stem() + l.book.ext;
    }

    /** The licence page of a lend: nothing is served there (the app fetches a licence file only from a path with an extension). */
    private static String licensePath(Store.Lend l) {
        return LIBRARY + l.id + "/license";
    }

    /** The lendInfo element of a lend; withPaths adds license_path and contents_path. */
    private Xml lendInfo(Xml x, Store.Lend l, boolean withPaths) {
        boolean over = store.isOver(l);
        Store.Book b = l.book;
        x.open("lendInfo").leaf("library_id", l.libraryId).leaf("library_name", l.libraryName)
                .leaf("book_num", b.bookNum).leaf("split_num", b.splitNum).leaf("file_type", b.fileType)
                .leaf("title", b.title).leaf("subtitle", b.name).leaf("author", b.author).leaf("publisher", b.publisher)
                .leaf("create_time", l.createTime).leaf("expire_time", l.expireTime)
                .leaf("expire_yn", over ? "Y" : "N")
                .leaf("return_time", l.returned ? l.returnTime : over ? l.expireTime : "");
        if (withPaths) {
            x.leaf("license_path", licensePath(l)).leaf("contents_path", over ? "" : contentsPath(l));
        }
        x.leaf("lendinfo_path", LIBRARY + l.id + "/lendinfo.asp").leaf("return_path", LIBRARY + l.id + "/return.asp")
                .leaf("mw_view_path", "").leaf("openviewer", "Y");
        if (l.group != null) {
            x.open("programs");
            for (Store.Lend o : l.group) {
                if (o != l) {
                    x.open("program").leaf("num", o.book.bookNum + o.book.splitNum + o.book.fileType)
                            .leaf("name", o.book.name).leaf("lendinfo_path", LIBRARY + o.id + "/lendinfo.asp").close("program");
                }
            }
            x.close("programs");
        }
        return x.close("lendInfo");
    }

    /** /lend/{id}/lendinfo.asp (also applend.asp), bookfile.asp, return.asp. */
    private Reply lend(String id, String name, Map<String, String> p) throws Exception {
        Store.Lend l = store.findLend(toInt(id));
        if (l == null) {
            return Reply.xml(new Xml().open("error").leaf("code", "404").leaf("desc", "대출 정보가 없습니다.").close("error").toString());
        }
        switch (name) {
            case "return.asp":
                if (!l.returned) {
                    l.returned = true;
                    l.returnTime = Store.now();
                }
                return Reply.xml(errorRow("0", ""));
            case "bookfile.asp": {
                Xml x = new Xml().open("lendInfo");
                String otn = p.getOrDefault("otn", "");
                if (store.isOver(l)) {
                    x.leaf("error_num", "410").leaf("error_msg", "대출 기간이 끝났습니다.");
                } else if (!otn.equals("L" + l.id) || !hash(otn).equals(p.get("hash"))) {
                    x.leaf("error_num", "403").leaf("error_msg", "인증 정보가 맞지 않습니다.");
                } else {
                    x.leaf("error_num", "0").leaf("error_msg", "").leaf("license_path", licensePath(l))
                            .leaf("contents_path", p.getOrDefault("download_url", ""));
                }
                return Reply.xml(x.close("lendInfo").toString());
            }
            case "lendinfo.asp":
            case "applend.asp":
                if (!l.v2) {
                    return Reply.xml(lendInfo(new Xml(), l, true).toString());
                }
                boolean over = store.isOver(l);
                String otn = over ? "" : "L" + l.id;
                Xml x = new Xml().open("bookplayer").leaf("error_num", "0").leaf("error_msg", "")
                        .raw("<cert drm=\"" + LIBRARY + l.id + "/bookfile.asp\"/>")
                        .raw("<download url=\"" + Xml.esc(over ? "" : contentsPath(l)) + "\"/>")
                        .leaf("otn", otn).leaf("hash", over ? "" : hash(otn));
                return Reply.xml(lendInfo(x, l, false).close("bookplayer").toString());
            default:
                return Reply.status(404, "no lend page " + name);
        }
    }

    /** A book-live code names a lend; appurl is its lend page (without a query). */
    private Reply bookliveLend(Map<String, String> p) {
        for (Store.Lend l : store.lends) {
            if (l.bcode.equalsIgnoreCase(p.getOrDefault("bcode", "").trim())) {
                return Reply.xml(new Xml().open("booklive").leaf("result", "true").leaf("message", l.book.title)
                        .leaf("appurl", LIBRARY + l.id + "/applend.asp").close("booklive").toString());
            }
        }
        return Reply.xml(new Xml().open("booklive").leaf("result", "false").leaf("message", "등록되지 않은 코드입니다.")
                .leaf("appurl", "").close("booklive").toString());
    }

    // ---- web pages (opened in a WebView or a browser) ----

    /**
     * The login page: a form of user id and password; the one member's right pair answers a page whose script
     * hands the session to the app's bridge (melvetoApp.setMelvetoSession) and closes the login.
     */
    private Reply login(Map<String, String> p) {
        String head = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>로그인</title></head><body><h1>로그인</h1>";
        Store.Member m = store.member("1001");
        if (m.userId.equals(p.get("user_id")) && m.password.equals(p.get("password"))) {
            return Reply.text("text/html; charset=utf-8", head + "<script>melvetoApp.setMelvetoSession('"
                    + Xml.esc(m.userId) + "', '{" + m.num + "}', true);</script></body></html>");
        }
        return Reply.text("text/html; charset=utf-8", head + (has(p, "user_id") ? "<p>아이디 또는 비밀번호가 맞지 않습니다.</p>" : "")
                + "<form action=\"mRoute.asp\"><input type=\"hidden\" name=\"page_type\" value=\"login\">"
                + "<input name=\"user_id\" placeholder=\"아이디\"><input name=\"password\" type=\"password\" placeholder=\"비밀번호\">"
                + "<button>로그인</button></form></body></html>");
    }

    /** A page of the app's documents (terms of use, privacy policy). */
    private static Reply document(String title, String text) {
        return Reply.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    /** mRoute.asp: the member's device page (with delete links), the free-gift page, a book's page, or the catalogue. */
    private Reply page(Map<String, String> p) {
        if ("login".equals(p.get("page_type"))) {
            return login(p);
        }
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
        Store.Member m = store.member(p.get("member_num"));
        if ("device".equals(p.get("page_type"))) {
            h.append("기기 관리</title></head><body><h1>기기 관리</h1><ul>");
            if (m != null) {
                for (String d : m.devices) {
                    h.append("<li>").append(Xml.esc(d)).append(d.equals(p.get("device_key")) ? " (이 기기)" : "")
                            .append(" <a href=\"/www.melveto.com/xml/device_delete.asp?member_num=").append(m.num)
                            .append("&amp;device_key=").append(Xml.esc(d)).append("\">해제</a></li>");
                }
            }
            h.append("</ul>");
        } else if ("freegift".equals(p.get("page_type"))) { // the free books, with the dates freegift_new_date.asp reads
            h.append("선물함</title></head><body><h1>선물함</h1><ul>");
            for (Store.Book o : store.books) {
                if (Integer.valueOf(0).equals(o.ownPrice)) {
                    h.append("<li>").append(Xml.esc(o.fullTitle())).append(" · ").append(Store.time(o.modified), 0, 10).append("</li>");
                }
            }
            h.append("</ul>");
        } else {
            Store.Book b = has(p, "serial_num") ? store.find(p.get("serial_num"), null) : store.find(p.get("book_num"), null);
            if (b == null) {
                for (Store.Book o : store.books) {
                    if (b == null && has(p, "series_num") && o.seriesNum.equals(p.get("series_num"))) {
                        b = o;
                    }
                }
            }
            if (b == null) { // the store front: the catalogue
                h.append("서점</title></head><body><h1>서점</h1><ul>");
                for (Store.Book o : store.books) {
                    h.append("<li>").append(Xml.esc(o.fullTitle())).append(" · ").append(Xml.esc(o.author)).append("</li>");
                }
                return Reply.text("text/html; charset=utf-8", h.append("</ul></body></html>").toString());
            }
            h.append(Xml.esc(b.title)).append("</title></head><body><h1>").append(Xml.esc(b.title)).append("</h1><p>")
                    .append(Xml.esc(b.author)).append(" · ").append(Xml.esc(b.publisher)).append("</p>");
        }
        return Reply.text("text/html; charset=utf-8", h.append("</body></html>").toString());
    }
}
