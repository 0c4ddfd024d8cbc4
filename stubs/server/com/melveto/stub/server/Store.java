/*
 * Part of the stand-in for the store and library servers: the state every reply is computed from.
 * A catalogue of books (plain EPUB, PDF and audio books that open without a licence, and a few in
 * protected formats that need one), members with their balances, coupons, free tickets, payment
 * password, devices (at most MAX_DEVICES a member), cart and owned books, orders, library lends,
 * the read-info rows the app uploads, notices and app releases. Nothing here hands out a licence
 * or certificate, and no purchase with money is ever completed unless a test marks it paid with
 * setPaid.
 */
package com.melveto.stub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Store {
    public static final int MAX_DEVICES = 5;
    /** Error codes of the certificate page that the app reads as the device limit. */
    public static final String ERROR_DEVICE_LIMIT = "60416";

    static final class Book {
        String bookNum = "";
        String splitNum = "00";
        String fileType;
        String kind;        // epub, pdf or audio
        String ext;         // the extension it is served with
        String title;
        String subtitle = "";
        String name = "";   // volume or part name
        String author;
        String publisher;
        String seriesNum = "";
        String seriesTitle = "";
        int volume;
        boolean serial;     // a part of a serial: bookNum is the serial number
        String isbn = "";
        Integer ownPrice;   // null: not sold that way
        Integer rentalPrice;
        Integer longRentalPrice;
        int rentalTerm = 7;
        int longRentalTerm = 10;
        boolean freeTicket;
        boolean sample;     // listed as a free sample (and put on a new shelf)
        boolean preview;    // has a preview (EPUB/PDF) or pre-listen (audio) file
        boolean onSale = true;
        String expireCode;  // iBook: identified by expire_code and file_code, no book_num
        String fileCode;
        String readerType = "";
        long modified = System.currentTimeMillis() / 1000 * 1000;

        String key() {
            return expireCode != null ? expireCode + "/" + fileCode : bookNum + splitNum;
        }

        /** The file name without extension, as the file hosts name it. */
        String stem() {
            return expireCode != null ? fileCode : bookNum + splitNum;
        }

        /** A serial part's title names the part. */
        String fullTitle() {
            return serial ? title + " " + name : title;
        }

        Integer price(String serviceType) {
            if ("rental".equals(serviceType)) {
                return rentalPrice;
            } else if ("rental_10".equals(serviceType)) {
                return longRentalPrice;
            } else if ("freeticket".equals(serviceType)) {
                return freeTicket ? 0 : null;
            }
            return ownPrice;
        }

        int term(String serviceType) {
            return "rental_10".equals(serviceType) ? longRentalTerm : "buy".equals(serviceType) ? 0 : rentalTerm;
        }
    }

    static final class Owned {
        Book book;
        String serviceType;
        String orderNum;
        String orderTime;
        String expireDate = ""; // "" for a purchase
    }

    static final class Order {
        String orderNum;
        String memberNum;
        String orderTime;
        final List<Owned> items = new ArrayList<>();
    }

    static final class Coupon {
        String num;
        String name;
        int amount;
        boolean used;
    }

    static final class Member {
        String num;
        String userId;
        int bookcash;
        int savemoney;
        int giftCard;
        String password = "";
        boolean passwordRequired;
        int freeTickets;
        boolean newAlarm;
        final List<Coupon> coupons = new ArrayList<>();
        final Set<String> devices = new LinkedHashSet<>();
        final Map<String, Owned> owned = new LinkedHashMap<>();
        final List<Owned> cart = new ArrayList<>();
        final Set<String> paid = new LinkedHashSet<>();
    }

    static final class Lend {
        int id;
        String libraryId;
        String libraryName;
        Book book;
        String createTime;
        String expireTime;
        String returnTime = "";
        boolean returned;
        boolean v2;             // answers in the bookplayer shape, with a second request for the paths
        List<Lend> group;       // the other volumes lent with it (programs)
        String bcode;           // the book-live code that finds it: BL and its id in four digits
    }

    static final class ReadRow {
        long num;
        String memberNum;
        String bookNum;
        String splitNum;
        String fileType;
        final Map<String, String> attrs = new LinkedHashMap<>();
    }

    static final class Notice {
        long id;
        String os = "android";
        String title;
        String message;
        String url = "";
        String beginDate;
        String endDate;
    }

    static final class Release {
        int versionInt;
        String version;
        boolean must;
        String url;
    }

    final List<Book> books = new ArrayList<>();
    final Map<String, Member> members = new LinkedHashMap<>();
    final List<Order> orders = new ArrayList<>();
    final List<Lend> lends = new ArrayList<>();
    final List<ReadRow> readRows = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Release> releases = new ArrayList<>();
    /** Devices that registered themselves (device_input.asp / insert.php), by key. */
    final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    /** What the app reported: play times, view history. */
    final List<Map<String, String>> reports = new ArrayList<>();
    final List<String> requests = new ArrayList<>();
    long nextReadNum = 101;
    int nextOrder = 1;
    int nextLend = 1;

    static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN);

    static synchronized String time(long millis) {
        return DATE_TIME.format(new Date(millis));
    }

    static String now() {
        return time(System.currentTimeMillis());
    }

    static String daysFromNow(int days) {
        return time(System.currentTimeMillis() + days * 86_400_000L);
    }

    static synchronized long parseTime(String s) {
        try {
            return DATE_TIME.parse(s).getTime();
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    Store() {
        Book spring1 = book("202400001", "00", "U", "epub", ".ppub", "봄날의 작은 책", "김하늘", "새벽출판");
        series(spring1, "200001", "봄날 시리즈", 1);
        spring1.ownPrice = 0;
        spring1.sample = true;
        spring1.preview = true;
        Book spring2 = book("202400002", "00", "U", "epub", ".ppub", "봄날의 작은 책 2", "김하늘", "새벽출판");
        series(spring2, "200001", "봄날 시리즈", 2);
        spring2.ownPrice = 3000;
        spring2.rentalPrice = 1000;
        spring2.freeTicket = true;
        spring2.preview = true;
        Book spring3 = book("202400003", "00", "U", "epub", ".ppub", "봄날의 작은 책 3", "김하늘", "새벽출판");
        series(spring3, "200001", "봄날 시리즈", 3);
        spring3.ownPrice = 3000;
        Book sea1 = book("202400011", "00", "B", "pdf", ".ppdf", "바다 그림책", "이바다", "물결그림");
        series(sea1, "200002", "바다 그림책", 1);
        sea1.ownPrice = 2000;
        sea1.preview = true;
        Book sea2 = book("202400012", "00", "B", "pdf", ".ppdf", "바다 그림책 2", "이바다", "물결그림");
        series(sea2, "200002", "바다 그림책", 2);
        sea2.ownPrice = 2000;
        sea2.rentalPrice = 500;
        Book seaSample = book("202400013", "00", "B", "pdf", ".ppdf", "바다 그림책 맛보기", "이바다", "물결그림");
        seaSample.ownPrice = 0;
        seaSample.sample = true;
        Book song = book("202400021", "00", "D", "audio", ".paud", "바람의 노래", "박소리", "소리책방");
        song.ownPrice = 5000;
        song.preview = true;
        Book songSample = book("202400022", "00", "D", "audio", ".paud", "바람의 노래 맛보기", "박소리", "소리책방");
        songSample.ownPrice = 0;
        songSample.sample = true;
        Book locked = book("202400031", "00", "A", "epub", ".bpub", "잠긴 문", "최열쇠", "새벽출판");
        locked.ownPrice = 1000;
        Book lockedPdf = book("202400032", "00", "B", "pdf", ".bpdf", "잠긴 그림", "최열쇠", "물결그림");
        lockedPdf.ownPrice = 1000;
        Book lockedAudio = book("202400033", "00", "D", "audio", ".baud", "잠긴 노래", "최열쇠", "소리책방");
        lockedAudio.ownPrice = 1000;
        Book lockedKpub = book("202400034", "00", "9", "epub", ".kpub", "잠긴 창", "최열쇠", "새벽출판");
        lockedKpub.ownPrice = 1000;
        for (int part = 1; part <= 3; part++) {
            Book p = book("se2024001", String.format("%03d", part), "U", "epub", ".ppub", "별빛 연재", "정별빛", "밤하늘");
            p.serial = true;
            p.name = part + "화";
            p.ownPrice = part == 1 ? 0 : 100;
            p.freeTicket = true;
        }
        Book ibook = book("", "00", "U", "epub", ".epub", "아이북 체험판", "한아이", "아이북스");
        ibook.expireCode = "EC2024001";
        ibook.fileCode = "FC0001";
        ibook.ownPrice = 0;

        Member m = member("1001");
        m.userId = "reader1001";
        m.bookcash = 5000;
        m.savemoney = 1000;
        m.password = "1234";
        m.passwordRequired = true;
        m.freeTickets = 2;
        m.newAlarm = true;
        Coupon c = new Coupon();
        c.num = "MC1001";
        c.name = "신규 가입 1,000원 할인";
        c.amount = 1000;
        m.coupons.add(c);
        order(m, "buy", spring1, sea1, song, locked, lockedPdf, lockedAudio, lockedKpub, ibook);
        order(m, "buy", find("se2024001", "001"), find("se2024001", "002"));
        order(m, "rental", sea2);

        lend("blv00001", "새싹 도서관", spring3, 14, false);
        // a lend of both volumes of one book (one book_num, two split_nums)
        Book tide1 = book("202400014", "01", "B", "pdf", ".ppdf", "물때 그림책", "이바다", "물결그림");
        tide1.name = "1권";
        Book tide2 = book("202400014", "02", "B", "pdf", ".ppdf", "물때 그림책", "이바다", "물결그림");
        tide2.name = "2권";
        Lend l2 = lend("blv00001", "새싹 도서관", tide2, 14, true);
        Lend l3 = lend("blv00001", "새싹 도서관", tide1, 14, false);
        List<Lend> group = new ArrayList<>(List.of(l3, l2));
        l2.group = group;
        l3.group = group;

        Notice n = new Notice();
        n.id = 1;
        n.title = "서비스 안내";
        n.message = "새싹 도서관 대출 서비스가 시작되었습니다.";
        n.beginDate = daysFromNow(-1);
        n.endDate = daysFromNow(30);
        notices.add(n);

        Release r = new Release();
        r.versionInt = 30031;
        r.version = "3.0.31";
        r.url = "market://details?id=com.melveto.booklive";
        releases.add(r);
    }

    private Book book(String bookNum, String split, String fileType, String kind, String ext, String title,
                      String author, String publisher) {
        Book b = new Book();
        b.bookNum = bookNum;
        b.splitNum = split;
        b.fileType = fileType;
        b.kind = kind;
        b.ext = ext;
        b.title = title;
        b.author = author;
        b.publisher = publisher;
        b.isbn = bookNum.isEmpty() || bookNum.startsWith("se") ? "" : "979110000" + bookNum.substring(5);
        books.add(b);
        return b;
    }

    private static void series(Book b, String seriesNum, String seriesTitle, int volume) {
        b.seriesNum = seriesNum;
        b.seriesTitle = seriesTitle;
        b.volume = volume;
        b.name = volume + "권";
    }

    // ---- look-ups ----

    Book find(String bookNum, String splitNum) {
        for (Book b : books) {
            if (b.expireCode == null && b.bookNum.equals(bookNum) && (splitNum == null || b.splitNum.equals(splitNum))) {
                return b;
            }
        }
        return null;
    }

    Book findI(String expireCode, String fileCode) {
        for (Book b : books) {
            if (b.expireCode != null && b.expireCode.equals(expireCode) && b.fileCode.equals(fileCode)) {
                return b;
            }
        }
        return null;
    }

    Book findByStem(String stem) {
        for (Book b : books) {
            if (b.stem().equals(stem)) {
                return b;
            }
        }
        return null;
    }

    /** The volume before (step -1) or after (+1) in its series, or the part of its serial. */
    Book neighbour(Book b, int step) {
        for (Book o : books) {
            if (b.serial && o.serial && o.bookNum.equals(b.bookNum)
                    && Integer.parseInt(o.splitNum) == Integer.parseInt(b.splitNum) + step) {
                return o;
            }
            if (!b.serial && !b.seriesNum.isEmpty() && b.seriesNum.equals(o.seriesNum) && o.volume == b.volume + step) {
                return o;
            }
        }
        return null;
    }

    /** The number of a series volume or serial part (1 for a book outside a series). */
    int number(Book b) {
        return b.serial ? Integer.parseInt(b.splitNum) : Math.max(b.volume, 1);
    }

    /** Members are known by number, with or without braces; an unknown number starts empty. */
    Member member(String num) {
        String n = num == null ? "" : num.trim();
        if (n.startsWith("{") && n.endsWith("}")) {
            n = n.substring(1, n.length() - 1);
        }
        if (n.isEmpty() || "null".equals(n)) {
            return null;
        }
        return members.computeIfAbsent(n, k -> {
            Member m = new Member();
            m.num = k;
            m.userId = "free".equals(k) ? "" : "member" + k;
            return m;
        });
    }

    static String braced(Member m) {
        return "free".equals(m.num) ? "free" : "{" + m.num + "}";
    }

    /** What the member holds of the book now: null when not owned or when a rental has run out. */
    Owned owned(Member m, Book b) {
        Owned o = m == null ? null : m.owned.get(b.key());
        if (o != null && !o.expireDate.isEmpty() && parseTime(o.expireDate) < System.currentTimeMillis()) {
            return null;
        }
        return o;
    }

    /** Records a new order of the books for the member; each becomes owned with its term. */
    Order order(Member m, String serviceType, Book... items) {
        Order o = new Order();
        o.orderNum = String.format("O%08d", 20240000 + nextOrder++);
        o.memberNum = m.num;
        o.orderTime = now();
        for (Book b : items) {
            Owned w = new Owned();
            w.book = b;
            w.serviceType = serviceType;
            w.orderNum = o.orderNum;
            w.orderTime = o.orderTime;
            int term = b.term(serviceType);
            w.expireDate = term > 0 ? daysFromNow(term) : "";
            o.items.add(w);
            m.owned.put(b.key(), w);
        }
        orders.add(o);
        return o;
    }

    Order findOrder(String orderNum) {
        for (Order o : orders) {
            if (o.orderNum.equals(orderNum)) {
                return o;
            }
        }
        return null;
    }

    Lend lend(String libraryId, String libraryName, Book b, int days, boolean v2) {
        Lend l = new Lend();
        l.id = nextLend++;
        l.libraryId = libraryId;
        l.libraryName = libraryName;
        l.book = b;
        l.createTime = now();
        l.expireTime = daysFromNow(days);
        l.v2 = v2;
        l.bcode = String.format("BL%04d", l.id);
        lends.add(l);
        return l;
    }

    Lend findLend(int id) {
        for (Lend l : lends) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    /** A lend is over once returned or past its expiry. */
    boolean isOver(Lend l) {
        return l.returned || parseTime(l.expireTime) < System.currentTimeMillis();
    }

    // ---- for tests: state the app cannot change by itself ----

    /** Lets the next payment of that book (bookcash, savemoney or gift card) succeed. */
    public synchronized void setPaid(String memberNum, String bookNum, String splitNum) {
        member(memberNum).paid.add(bookNum + splitNum);
    }

    /** Registers a device to the member as another device would have done. */
    public synchronized void addDevice(String memberNum, String deviceKey) {
        member(memberNum).devices.add(deviceKey.replace("-", ""));
    }

    public synchronized List<String> devicesOf(String memberNum) {
        return new ArrayList<>(member(memberNum).devices);
    }

    /** Publishes a new app release; the version check then offers its url. */
    public synchronized void addRelease(int versionInt, boolean must, String url) {
        Release r = new Release();
        r.versionInt = versionInt;
        r.version = versionInt / 10000 + "." + versionInt / 100 % 100 + "." + versionInt % 100;
        r.must = must;
        r.url = url;
        releases.add(r);
    }

    public synchronized void clearNotices() {
        notices.clear();
    }

    /** Marks the book's file as changed now, so a file-update check finds it newer. */
    public synchronized void touchFile(String bookNum, String splitNum) {
        find(bookNum, splitNum).modified = System.currentTimeMillis() / 1000 * 1000 + 1000;
    }

    /** Lends the book to a library reader now; returns the lend's id. */
    public synchronized int addLend(String bookNum, String splitNum, int days, boolean v2) {
        return lend("blv00001", "새싹 도서관", find(bookNum, splitNum), days, v2).id;
    }

    /** The read-info rows the server holds for the member's book, as attribute maps. */
    public synchronized List<Map<String, String>> readInfo(String memberNum, String bookNum) {
        Member m = member(memberNum);
        List<Map<String, String>> list = new ArrayList<>();
        for (ReadRow r : readRows) {
            if (r.memberNum.equals(m.num) && r.bookNum.equals(bookNum)) {
                Map<String, String> a = new LinkedHashMap<>(r.attrs);
                a.put("num", String.valueOf(r.num));
                list.add(a);
            }
        }
        return list;
    }

    /** Every request received so far, as "METHOD /host/path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }
}
