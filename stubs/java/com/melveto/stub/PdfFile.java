/*
 * Stand-in for the PDF reader inside the PDF engine (libPdfReaderWrap.so): parses a plain
 * (unencrypted) PDF enough for the viewer: its objects (object streams and Flate streams included),
 * the page tree (page sizes from the inherited MediaBox/CropBox and Rotate), the outline, and the
 * text that each page's content stream shows (Tj/TJ/'/" with their positions). Used by PdfEngine.
 */
package com.melveto.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class PdfFile {
    /** A reference "n g R". */
    static final class Ref {
        final int num;

        Ref(int num) {
            this.num = num;
        }
    }

    /** A name "/Name", kept without the slash. */
    static final class Name {
        final String value;

        Name(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Name && ((Name) o).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    /** A stream: its dictionary and its raw bytes. */
    static final class Stream {
        final Map<String, Object> dict;
        final byte[] raw;

        Stream(Map<String, Object> dict, byte[] raw) {
            this.dict = dict;
            this.raw = raw;
        }
    }

    /** A piece of text shown on a page: user-space position, font size and the text. */
    static final class Text {
        final float x, y, size;
        final String text;

        Text(float x, float y, float size, String text) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.text = text;
        }
    }

    /** One outline entry. */
    static final class Outline {
        final int depth;
        final String title;
        final int page;

        Outline(int depth, String title, int page) {
            this.depth = depth;
            this.title = title;
            this.page = page;
        }
    }

    final byte[] data;
    final String version;
    private final Map<Integer, Object> objects = new HashMap<>();
    final List<Map<String, Object>> pages = new ArrayList<>();
    final List<float[]> sizes = new ArrayList<>(); // {width, height} in points, rotation applied
    final List<Outline> outline = new ArrayList<>();
    private final Map<Integer, Integer> pageIndex = new HashMap<>();

    private PdfFile(byte[] data) {
        this.data = data;
        String head = new String(data, 0, Math.min(16, data.length), StandardCharsets.ISO_8859_1);
        version = head.startsWith("%PDF-") ? head.substring(1, Math.min(head.length(), 8)).trim() : "PDF";
    }

    /** Parses a plain PDF; IOException when it is not one (or it is encrypted). */
    static PdfFile parse(byte[] data) throws IOException {
        PdfFile pdf = new PdfFile(data);
        if (!new String(data, 0, Math.min(1024, data.length), StandardCharsets.ISO_8859_1).contains("%PDF-")) {
            throw new IOException("not a PDF");
        }
        pdf.readObjects();
        Map<String, Object> catalog = null;
        for (Object o : pdf.objects.values()) {
            Map<String, Object> d = dict(o);
            if (d != null && new Name("Catalog").equals(d.get("Type"))) {
                catalog = d;
            }
            if (d != null && d.containsKey("Encrypt") && (d.containsKey("Root") || new Name("XRef").equals(d.get("Type")))) {
                throw new IOException("encrypted PDF");
            }
        }
        int trailer = indexOf(data, "trailer", 0);
        for (; trailer != -1; trailer = indexOf(data, "trailer", trailer + 7)) {
            try {
                Map<String, Object> d = dict(new Parser(data, trailer + 7).value());
                if (d != null && d.containsKey("Encrypt")) {
                    throw new IOException("encrypted PDF");
                }
            } catch (RuntimeException e) {
                // not a trailer dictionary
            }
        }
        if (catalog == null) {
            throw new IOException("PDF without a catalog");
        }
        pdf.readPages(dict(pdf.resolve(catalog.get("Pages"))), null, null, 0, 0);
        if (pdf.pages.isEmpty()) {
            throw new IOException("PDF without pages");
        }
        Map<String, Object> outlines = dict(pdf.resolve(catalog.get("Outlines")));
        if (outlines != null) {
            pdf.readOutline(outlines.get("First"), 0, catalog, 0);
        }
        return pdf;
    }

    // ------------------------------------------------------------ objects

    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");

    private void readObjects() {
        String s = new String(data, StandardCharsets.ISO_8859_1);
        Matcher m = OBJ.matcher(s);
        List<Stream> objStreams = new ArrayList<>();
        int from = 0;
        while (from < s.length() && m.find(from)) {
            int num = Integer.parseInt(m.group(1));
            Parser p = new Parser(data, m.end());
            Object value;
            try {
                value = p.value();
                p.skipSpace();
                if (value instanceof Map && p.startsWith("stream")) {
                    value = p.stream(castDict(value), this);
                }
            } catch (RuntimeException e) {
                from = m.end();
                continue;
            }
            objects.put(num, value);
            if (value instanceof Stream && new Name("ObjStm").equals(((Stream) value).dict.get("Type"))) {
                objStreams.add((Stream) value);
            }
            from = Math.max(p.pos, m.end());
        }
        for (Stream stream : objStreams) {
            try {
                byte[] bytes = decode(stream);
                int n = number(stream.dict.get("N"));
                int first = number(stream.dict.get("First"));
                Parser header = new Parser(bytes, 0);
                for (int i = 0; i < n; i++) {
                    int num = number(header.value());
                    int offset = number(header.value());
                    if (!objects.containsKey(num)) {
                        objects.put(num, new Parser(bytes, first + offset).value());
                    }
                }
            } catch (IOException | RuntimeException e) {
                // an object stream that does not decode leaves its objects out
            }
        }
    }

    Object resolve(Object o) {
        for (int i = 0; i < 32 && o instanceof Ref; i++) {
            o = objects.get(((Ref) o).num);
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castDict(Object o) {
        return (Map<String, Object>) o;
    }

    static Map<String, Object> dict(Object o) {
        if (o instanceof Stream) {
            return ((Stream) o).dict;
        }
        return o instanceof Map ? castDict(o) : null;
    }

    static int number(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    /** The decoded bytes of a stream (FlateDecode, or no filter). */
    byte[] decode(Stream stream) throws IOException {
        Object filter = resolve(stream.dict.get("Filter"));
        List<?> filters = filter instanceof List ? (List<?>) filter : filter == null ? List.of() : List.of(filter);
        byte[] bytes = stream.raw;
        for (Object f : filters) {
            if (new Name("FlateDecode").equals(f)) {
                bytes = inflate(bytes);
            } else {
                throw new IOException("unsupported filter");
            }
        }
        return bytes;
    }

    private static byte[] inflate(byte[] in) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------ pages and outline

    private void readPages(Map<String, Object> node, Object mediaBox, Object cropBox, int rotate, int depth) {
        if (node == null || depth > 64) {
            return;
        }
        Object media = node.containsKey("MediaBox") ? resolve(node.get("MediaBox")) : mediaBox;
        Object crop = node.containsKey("CropBox") ? resolve(node.get("CropBox")) : cropBox;
        int rot = node.containsKey("Rotate") ? number(resolve(node.get("Rotate"))) : rotate;
        Object kids = resolve(node.get("Kids"));
        if (kids instanceof List) {
            for (Object kid : (List<?>) kids) {
                Map<String, Object> d = dict(resolve(kid));
                if (d != null && kid instanceof Ref && !new Name("Pages").equals(d.get("Type")) && !d.containsKey("Kids")) {
                    pageIndex.put(((Ref) kid).num, pages.size());
                }
                readPages(d, media, crop, rot, depth + 1);
            }
            return;
        }
        float[] box = box(crop != null ? crop : media);
        float w = Math.abs(box[2] - box[0]), h = Math.abs(box[3] - box[1]);
        if (w <= 0 || h <= 0) {
            w = 612;
            h = 792;
        }
        boolean turned = ((rot % 360) + 360) % 180 == 90;
        pages.add(node);
        sizes.add(turned ? new float[]{h, w, box[0], box[1], rot} : new float[]{w, h, box[0], box[1], rot});
    }

    private float[] box(Object o) {
        float[] b = {0, 0, 612, 792};
        if (o instanceof List && ((List<?>) o).size() == 4) {
            for (int i = 0; i < 4; i++) {
                Object v = resolve(((List<?>) o).get(i));
                b[i] = v instanceof Number ? ((Number) v).floatValue() : b[i];
            }
        }
        return b;
    }

    private void readOutline(Object item, int depth, Map<String, Object> catalog, int guard) {
        for (int count = 0; item != null && count < 10000 && guard < 64; count++) {
            Map<String, Object> d = dict(resolve(item));
            if (d == null) {
                return;
            }
            Object dest = d.get("Dest");
            Map<String, Object> action = dict(resolve(d.get("A")));
            if (dest == null && action != null) {
                dest = action.get("D");
            }
            outline.add(new Outline(depth, string(resolve(d.get("Title"))), destPage(dest, catalog)));
            if (d.containsKey("First")) {
                readOutline(d.get("First"), depth + 1, catalog, guard + 1);
            }
            item = d.get("Next");
        }
    }

    private int destPage(Object dest, Map<String, Object> catalog) {
        dest = resolve(dest);
        if (dest instanceof byte[] || dest instanceof Name) {
            dest = resolve(named(dest instanceof Name ? ((Name) dest).value : string(dest), catalog));
        }
        Map<String, Object> d = dict(dest);
        if (d != null && d.containsKey("D")) {
            dest = resolve(d.get("D"));
        }
        if (dest instanceof List && !((List<?>) dest).isEmpty()) {
            Object first = ((List<?>) dest).get(0);
            if (first instanceof Ref && pageIndex.containsKey(((Ref) first).num)) {
                return pageIndex.get(((Ref) first).num);
            }
            if (first instanceof Number) {
                return ((Number) first).intValue();
            }
        }
        return 0;
    }

    private Object named(String name, Map<String, Object> catalog) {
        Map<String, Object> dests = dict(resolve(catalog.get("Dests")));
        if (dests != null && dests.containsKey(name)) {
            return dests.get(name);
        }
        Map<String, Object> names = dict(resolve(catalog.get("Names")));
        return names == null ? null : findInTree(dict(resolve(names.get("Dests"))), name, 0);
    }

    private Object findInTree(Map<String, Object> node, String name, int depth) {
        if (node == null || depth > 32) {
            return null;
        }
        Object names = resolve(node.get("Names"));
        if (names instanceof List) {
            List<?> list = (List<?>) names;
            for (int i = 0; i + 1 < list.size(); i += 2) {
                if (name.equals(string(resolve(list.get(i))))) {
                    return list.get(i + 1);
                }
            }
        }
        Object kids = resolve(node.get("Kids"));
        if (kids instanceof List) {
            for (Object kid : (List<?>) kids) {
                Object found = findInTree(dict(resolve(kid)), name, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A text string: UTF-16BE with its mark, else one byte a char. */
    static String string(Object o) {
        if (!(o instanceof byte[])) {
            return o instanceof Name ? ((Name) o).value : null;
        }
        byte[] b = (byte[]) o;
        if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /** Shown text of a page: strings with the text matrix position and font size when shown. */
    List<Text> text(int page) {
        List<Text> out = new ArrayList<>();
        Object contents = resolve(pages.get(page).get("Contents"));
        List<Object> parts = new ArrayList<>();
        if (contents instanceof List) {
            for (Object c : (List<?>) contents) {
                parts.add(resolve(c));
            }
        } else if (contents != null) {
            parts.add(contents);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Stream) {
                try {
                    all.writeBytes(decode((Stream) part));
                    all.write('\n');
                } catch (IOException e) {
                    // a part that does not decode shows nothing
                }
            }
        }
        Parser p = new Parser(all.toByteArray(), 0);
        List<Object> operands = new ArrayList<>();
        float size = 12, scale = 1, leading = 0, lx = 0, ly = 0, tx = 0, ty = 0;
        while (true) {
            Object token;
            try {
                token = p.token();
            } catch (RuntimeException e) {
                break;
            }
            if (token == null) {
                break;
            }
            if (!(token instanceof Parser.Operator)) {
                operands.add(token);
                continue;
            }
            String op = ((Parser.Operator) token).name;
            float[] n = new float[operands.size()];
            for (int i = 0; i < n.length; i++) {
                n[i] = operands.get(i) instanceof Number ? ((Number) operands.get(i)).floatValue() : 0;
            }
            switch (op) {
                case "BT":
                    lx = ly = tx = ty = 0;
                    break;
                case "Tf":
                    size = n.length >= 2 && n[1] != 0 ? Math.abs(n[1]) : size;
                    break;
                case "TL":
                    leading = n.length >= 1 ? n[0] : leading;
                    break;
                case "Tm":
                    if (n.length == 6) {
                        lx = tx = n[4];
                        ly = ty = n[5];
                        scale = Math.abs(n[3]) > 0 ? Math.abs(n[3]) : 1;
                    }
                    break;
                case "Td":
                case "TD":
                    if (n.length == 2) {
                        lx += n[0] * scale;
                        ly += n[1] * scale;
                        tx = lx;
                        ty = ly;
                        leading = op.equals("TD") ? -n[1] : leading;
                    }
                    break;
                case "T*":
                case "'":
                case "\"":
                    ly -= leading == 0 ? size * scale * 1.2f : leading * scale;
                    tx = lx;
                    ty = ly;
                    if (op.equals("T*")) {
                        break;
                    }
                    // fall through: ' and " show a string on the next line
                case "Tj":
                case "TJ": {
                    StringBuilder sb = new StringBuilder();
                    for (Object o : operands) {
                        if (o instanceof byte[]) {
                            sb.append(shown((byte[]) o));
                        } else if (o instanceof List) {
                            for (Object e : (List<?>) o) {
                                if (e instanceof byte[]) {
                                    sb.append(shown((byte[]) e));
                                } else if (e instanceof Number && ((Number) e).floatValue() < -200) {
                                    sb.append(' ');
                                }
                            }
                        }
                    }
                    String s = sb.toString().replaceAll("[\\p{Cntrl}]", "");
                    if (!s.isBlank()) {
                        out.add(new Text(tx, ty, size * scale, s));
                    }
                    tx += s.length() * size * scale * 0.5f;
                    break;
                }
                default:
                    break;
            }
            operands.clear();
        }
        return out;
    }

    /** Bytes of a shown string: two-byte codes when most high bytes are zero, else one byte a char. */
    private static String shown(byte[] b) {
        int zeros = 0;
        for (int i = 0; i + 1 < b.length; i += 2) {
            if (b[i] == 0) {
                zeros++;
            }
        }
        if (b.length >= 2 && b.length % 2 == 0 && zeros * 2 >= b.length / 2) {
            return new String(b, StandardCharsets.UTF_16BE);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static int indexOf(byte[] b, String word, int from) {
        outer:
        for (int i = Math.max(0, from); i + word.length() <= b.length; i++) {
            for (int k = 0; k < word.length(); k++) {
                if (b[i + k] != word.charAt(k)) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------ tokens

    /** A small PDF object parser over bytes. */
    static final class Parser {
        /** A bare word that is not a value: a content stream operator. */
        static final class Operator {
            final String name;

            Operator(String name) {
                this.name = name;
            }
        }

        final byte[] b;
        int pos;

        Parser(byte[] b, int pos) {
            this.b = b;
            this.pos = pos;
        }

        boolean startsWith(String word) {
            for (int i = 0; i < word.length(); i++) {
                if (pos + i >= b.length || b[pos + i] != word.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        void skipSpace() {
            while (pos < b.length) {
                int c = b[pos] & 0xff;
                if (c == '%') {
                    while (pos < b.length && b[pos] != '\n' && b[pos] != '\r') {
                        pos++;
                    }
                } else if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0) {
                    pos++;
                } else {
                    return;
                }
            }
        }

        Object value() {
            Object t = token();
            if (t instanceof Operator) {
                throw new IllegalStateException("unexpected " + ((Operator) t).name);
            }
            return t;
        }

        /** The next value or operator; null at the end. */
        Object token() {
            skipSpace();
            if (pos >= b.length) {
                return null;
            }
            int c = b[pos] & 0xff;
            if (c == '<' && pos + 1 < b.length && b[pos + 1] == '<') {
                pos += 2;
                Map<String, Object> d = new LinkedHashMap<>();
                while (true) {
                    skipSpace();
                    if (startsWith(">>")) {
                        pos += 2;
                        return d;
                    }
                    Object key = value();
                    if (!(key instanceof Name)) {
                        throw new IllegalStateException("bad key");
                    }
                    d.put(((Name) key).value, value());
                }
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                while (true) {
                    skipSpace();
                    if (pos >= b.length) {
                        throw new IllegalStateException("open array");
                    }
                    if (b[pos] == ']') {
                        pos++;
                        return list;
                    }
                    list.add(value());
                }
            }
            if (c == '(') {
                return literal();
            }
            if (c == '<') {
                return hex();
            }
            if (c == '/') {
                pos++;
                int start = pos;
                while (pos < b.length && regular(b[pos] & 0xff)) {
                    pos++;
                }
                return new Name(hexEscapes(new String(b, start, pos - start, StandardCharsets.ISO_8859_1)));
            }
            int start = pos;
            if (!regular(c)) {
                pos++;
                return new Operator(String.valueOf((char) c));
            }
            while (pos < b.length && regular(b[pos] & 0xff)) {
                pos++;
            }
            String word = new String(b, start, pos - start, StandardCharsets.ISO_8859_1);
            if (word.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)")) {
                int save = pos;
                if (word.matches("\\d+")) {
                    // "n g R" is a reference
                    skipSpace();
                    int gStart = pos;
                    while (pos < b.length && Character.isDigit(b[pos])) {
                        pos++;
                    }
                    if (pos > gStart) {
                        skipSpace();
                        if (pos < b.length && b[pos] == 'R' && (pos + 1 >= b.length || !regular(b[pos + 1] & 0xff))) {
                            pos++;
                            return new Ref(Integer.parseInt(word));
                        }
                    }
                    pos = save;
                }
                return Double.parseDouble(word);
            }
            switch (word) {
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                case "null":
                    return "null";
                default:
                    return new Operator(word);
            }
        }

        private static boolean regular(int c) {
            return c > ' ' && "()<>[]{}/%".indexOf(c) == -1;
        }

        private static String hexEscapes(String name) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char ch = name.charAt(i);
                if (ch == '#' && i + 2 < name.length()) {
                    out.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    out.append(ch);
                }
            }
            return out.toString();
        }

        private byte[] literal() {
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int depth = 1;
            while (pos < b.length) {
                int c = b[pos++] & 0xff;
                if (c == '\\' && pos < b.length) {
                    int e = b[pos++] & 0xff;
                    switch (e) {
                        case 'n': out.write('\n'); break;
                        case 'r': out.write('\r'); break;
                        case 't': out.write('\t'); break;
                        case 'b': out.write('\b'); break;
                        case 'f': out.write('\f'); break;
                        case '\r':
                            if (pos < b.length && b[pos] == '\n') {
                                pos++;
                            }
                            break;
                        case '\n':
                            break;
                        default:
                            if (e >= '0' && e <= '7') {
                                int v = e - '0';
                                for (int k = 0; k < 2 && pos < b.length && b[pos] >= '0' && b[pos] <= '7'; k++) {
                                    v = v * 8 + (b[pos++] - '0');
                                }
                                out.write(v & 0xff);
                            } else {
                                out.write(e);
                            }
                    }
                } else if (c == '(') {
                    depth++;
                    out.write(c);
                } else if (c == ')') {
                    if (--depth == 0) {
                        break;
                    }
                    out.write(c);
                } else {
                    out.write(c);
                }
            }
            return out.toByteArray();
        }

        private byte[] hex() {
            pos++;
            StringBuilder digits = new StringBuilder();
            while (pos < b.length && b[pos] != '>') {
                char ch = (char) (b[pos++] & 0xff);
                if (Character.digit(ch, 16) != -1) {
                    digits.append(ch);
                }
            }
            pos++;
            if (digits.length() % 2 == 1) {
                digits.append('0');
            }
            byte[] out = new byte[digits.length() / 2];
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
            }
            return out;
        }

        /** The stream after its dictionary: /Length when it is direct and fits, else up to "endstream". */
        Stream stream(Map<String, Object> dict, PdfFile pdf) {
            pos += "stream".length();
            if (pos < b.length && b[pos] == '\r') {
                pos++;
            }
            if (pos < b.length && b[pos] == '\n') {
                pos++;
            }
            int start = pos;
            Object len = pdf.resolve(dict.get("Length"));
            int length = len instanceof Number ? ((Number) len).intValue() : -1;
            if (length < 0 || start + length > b.length || !new String(b, start + length,
                Math.min(32, b.length - start - length), StandardCharsets.ISO_8859_1).trim().startsWith("endstream")) {
                int end = indexOf(b, "endstream", start);
                length = (end == -1 ? b.length : end) - start;
                while (length > 0 && (b[start + length - 1] == '\n' || b[start + length - 1] == '\r')) {
                    length--;
                }
            }
            pos = start + length;
            byte[] raw = new byte[length];
            System.arraycopy(b, start, raw, 0, length);
            return new Stream(dict, raw);
        }
    }
}
