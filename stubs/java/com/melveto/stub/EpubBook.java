/*
 * Stand-in for the book reader inside the EPUB engine (libEpubDocument.so): reads a plain
 * (unprotected) EPUB held as a zip: META-INF/container.xml, the OPF (metadata, manifest, spine),
 * the navigation map (NCX navMap, or an EPUB 3 nav document), and the text of each spine item as a
 * row of objects (one object per character; an image is one object). Used by EpubEngine.
 */
package com.melveto.stub;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

final class EpubBook {
    /** The object that stands for an image in a content's text. */
    static final char IMAGE = '\uFFFC';

    /** One entry of the navigation map, in document order. */
    static final class NavEntry {
        final int depth;
        final String label;
        final String src; // OPF-relative href with an optional "#id"

        NavEntry(int depth, String label, String src) {
            this.depth = depth;
            this.label = label;
            this.src = src;
        }
    }

    /** The text of one spine item: one object per char, images as IMAGE, paragraphs ended by '\n'. */
    static final class Content {
        final String href;
        final String text;
        final Map<Integer, String> images; // object index -> zip path of the image
        final Map<String, Integer> ids;    // element id -> first object after it
        final TreeMap<Integer, Link> links; // first object of a link -> the link

        Content(String href, String text, Map<Integer, String> images, Map<String, Integer> ids, TreeMap<Integer, Link> links) {
            this.href = href;
            this.text = text;
            this.images = images;
            this.ids = ids;
            this.links = links;
        }

        /** The target of the link holding the object, or null. */
        String link(long object) {
            Map.Entry<Integer, Link> e = links.floorEntry((int) object);
            return e != null && object < e.getValue().end ? e.getValue().target : null;
        }
    }

    /** An &lt;a href&gt; of a content: the object after its last one, and its OPF-relative target. */
    static final class Link {
        final int end;
        final String target;

        Link(int end, String target) {
            this.end = end;
            this.target = target;
        }
    }

    final Map<String, byte[]> entries = new LinkedHashMap<>();
    String rootFile;          // zip path of the OPF, as container.xml names it
    String rootDir = "";      // zip folder of the OPF, "" or ending in '/'
    String title;
    String creator;
    String publisher;
    final List<String> spineIdrefs = new ArrayList<>();
    final List<String> spine = new ArrayList<>(); // OPF-relative hrefs
    final List<NavEntry> nav = new ArrayList<>();
    private final Map<String, Content> contents = new HashMap<>();

    /** Reads the zip from its bytes; IOException when it is not a readable EPUB. */
    static EpubBook read(InputStream in) throws IOException {
        EpubBook book = new EpubBook();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (!e.isDirectory()) {
                    book.entries.put(e.getName(), zip.readAllBytes());
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        book.parse();
        return book;
    }

    private void parse() throws IOException {
        byte[] container = entries.get("META-INF/container.xml");
        if (container == null) {
            throw new IOException("not an EPUB: META-INF/container.xml missing");
        }
        Element rootfile = first(xml(container).getDocumentElement(), "rootfile");
        rootFile = rootfile == null ? null : rootfile.getAttribute("full-path");
        byte[] opfBytes = rootFile == null ? null : entries.get(rootFile);
        if (opfBytes == null) {
            throw new IOException("not an EPUB: no package document");
        }
        int slash = rootFile.lastIndexOf('/');
        rootDir = slash == -1 ? "" : rootFile.substring(0, slash + 1);
        Element opf = xml(opfBytes).getDocumentElement();
        title = text(first(opf, "title"));
        creator = text(first(opf, "creator"));
        publisher = text(first(opf, "publisher"));

        Map<String, Element> manifest = new HashMap<>();
        String navHref = null;
        for (Element item : all(opf, "item")) {
            manifest.put(item.getAttribute("id"), item);
            if ((" " + item.getAttribute("properties") + " ").contains(" nav ")) {
                navHref = item.getAttribute("href");
            }
        }
        Element spineElement = first(opf, "spine");
        for (Element ref : all(opf, "itemref")) {
            Element item = manifest.get(ref.getAttribute("idref"));
            if (item != null) {
                spineIdrefs.add(ref.getAttribute("idref"));
                spine.add(item.getAttribute("href"));
            }
        }
        Element ncx = spineElement == null ? null : manifest.get(spineElement.getAttribute("toc"));
        try {
            if (ncx != null) {
                readNcx(ncx.getAttribute("href"));
            } else if (navHref != null) {
                readNav(navHref);
            }
        } catch (IOException e) {
            nav.clear(); // a navigation map that does not parse leaves the book without one
        }
    }

    private void readNcx(String href) throws IOException {
        byte[] bytes = entries.get(zipPath(href));
        if (bytes == null) {
            return;
        }
        Element navMap = first(xml(bytes).getDocumentElement(), "navMap");
        if (navMap != null) {
            readNavPoints(navMap, 0, href);
        }
    }

    private void readNavPoints(Element parent, int depth, String ncxHref) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "navPoint".equals(local(n))) {
                Element point = (Element) n;
                Element label = first(point, "text");
                Element content = first(point, "content");
                String src = content == null ? "" : resolve(ncxHref, content.getAttribute("src"));
                nav.add(new NavEntry(depth, text(label), src));
                readNavPoints(point, depth + 1, ncxHref);
            }
        }
    }

    private void readNav(String href) throws IOException {
        byte[] bytes = entries.get(zipPath(href));
        if (bytes == null) {
            return;
        }
        for (Element navElement : all(xml(bytes).getDocumentElement(), "nav")) {
            if (navElement.getAttribute("epub:type").contains("toc") || navElement.getAttribute("type").contains("toc")) {
                Element ol = first(navElement, "ol");
                if (ol != null) {
                    readNavList(ol, 0, href);
                }
                return;
            }
        }
    }

    private void readNavList(Element ol, int depth, String navHref) {
        for (Node n = ol.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "li".equals(local(n))) {
                Element a = null;
                Element sub = null;
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element && ("a".equals(local(c)) || "span".equals(local(c))) && a == null) {
                        a = (Element) c;
                    } else if (c instanceof Element && "ol".equals(local(c))) {
                        sub = (Element) c;
                    }
                }
                if (a != null) {
                    nav.add(new NavEntry(depth, text(a), a.hasAttribute("href") ? resolve(navHref, a.getAttribute("href")) : ""));
                }
                if (sub != null) {
                    readNavList(sub, depth + 1, navHref);
                }
            }
        }
    }

    /** Zip path of an OPF-relative href (fragment and URL escapes removed). */
    String zipPath(String href) {
        String path = href;
        int hash = path.indexOf('#');
        if (hash != -1) {
            path = path.substring(0, hash);
        }
        if (path.contains("%")) {
            try {
                path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // not escaped after all
            }
        }
        return normalize(rootDir + path);
    }

    /** OPF-relative href of a link written inside the OPF-relative file from. */
    String resolve(String from, String link) {
        if (link.isEmpty()) {
            return from;
        }
        String fragment = "";
        int hash = link.indexOf('#');
        if (hash != -1) {
            fragment = link.substring(hash);
            link = link.substring(0, hash);
        }
        if (link.isEmpty()) {
            return stripFragment(from) + fragment;
        }
        String base = from.contains("/") ? from.substring(0, from.lastIndexOf('/') + 1) : "";
        return normalize(base + link) + fragment;
    }

    private static String stripFragment(String href) {
        int hash = href.indexOf('#');
        return hash == -1 ? href : href.substring(0, hash);
    }

    /** Removes "." and "dir/.." steps; ".." above the top are dropped. */
    private static String normalize(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    byte[] bytes(String href) {
        byte[] b = entries.get(href);
        return b != null ? b : entries.get(zipPath(href));
    }

    int indexOf(String href) {
        return href == null ? -1 : spine.indexOf(href);
    }

    /** The text of a spine item (or any content file), read once. */
    synchronized Content content(String href) {
        Content c = contents.get(href);
        if (c == null) {
            byte[] b = bytes(href);
            c = extract(href, b == null ? "" : new String(b, StandardCharsets.UTF_8));
            contents.put(href, c);
        }
        return c;
    }

    private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z][\\w:.-]*)([^>]*?)(/?)>|<!--.*?-->|<![^>]*>|<\\?.*?\\?>", Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
    private static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 li br tr blockquote section article header footer "
        + "figure figcaption pre hr dt dd table ul ol aside nav ";

    private Content extract(String href, String html) {
        StringBuilder text = new StringBuilder();
        Map<Integer, String> images = new HashMap<>();
        Map<String, Integer> ids = new HashMap<>();
        TreeMap<Integer, Link> links = new TreeMap<>();
        int linkStart = -1;
        String linkTarget = null;
        int skip = 0; // inside head, script or style
        int pos = 0;
        Matcher m = TAG.matcher(html);
        while (m.find()) {
            if (skip == 0) {
                appendText(text, decode(html.substring(pos, m.start())));
            }
            pos = m.end();
            String name = m.group(2);
            if (name == null) {
                continue;
            }
            String tag = name.toLowerCase();
            if (tag.contains(":")) {
                tag = tag.substring(tag.indexOf(':') + 1);
            }
            boolean close = !m.group(1).isEmpty();
            boolean selfClose = !m.group(4).isEmpty();
            if (tag.equals("head") || tag.equals("script") || tag.equals("style")) {
                if (close) {
                    skip = Math.max(0, skip - 1);
                } else if (!selfClose) {
                    skip++;
                }
                continue;
            }
            if (skip > 0) {
                continue;
            }
            Map<String, String> attrs = new HashMap<>();
            Matcher a = ATTR.matcher(m.group(3));
            while (a.find()) {
                String v = a.group(2);
                attrs.put(a.group(1).toLowerCase(), decode(v.substring(1, v.length() - 1)));
            }
            if (!close && attrs.containsKey("id")) {
                ids.put(attrs.get("id"), text.length());
            }
            if (BLOCKS.contains(" " + tag + " ")) {
                paragraph(text);
            }
            if (tag.equals("a") && close && linkTarget != null) {
                links.put(linkStart, new Link(text.length(), linkTarget));
                linkTarget = null;
            } else if (tag.equals("a") && !close && attrs.containsKey("href") && !attrs.get("href").contains(":")) {
                linkStart = text.length();
                linkTarget = resolve(href, attrs.get("href"));
            }
            if (!close && (tag.equals("img") || tag.equals("image"))) {
                String src = attrs.containsKey("src") ? attrs.get("src")
                    : attrs.containsKey("xlink:href") ? attrs.get("xlink:href") : attrs.get("href");
                if (src != null) {
                    paragraph(text);
                    images.put(text.length(), zipPath(resolve(href, src)));
                    text.append(IMAGE);
                    paragraph(text);
                }
            }
        }
        if (skip == 0) {
            appendText(text, decode(html.substring(pos)));
        }
        paragraph(text);
        return new Content(href, text.toString(), images, ids, links);
    }

    private static void appendText(StringBuilder text, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) && c != '\u00a0') {
                int len = text.length();
                if (len > 0 && text.charAt(len - 1) != ' ' && text.charAt(len - 1) != '\n') {
                    text.append(' ');
                }
            } else {
                text.append(c == '\u00a0' ? ' ' : c);
            }
        }
    }

    private static void paragraph(StringBuilder text) {
        int len = text.length();
        while (len > 0 && text.charAt(len - 1) == ' ') {
            text.setLength(--len);
        }
        if (len > 0 && text.charAt(len - 1) != '\n') {
            text.append('\n');
        }
    }

    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        String[] names = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
            "hellip", "\u2026", "mdash", "\u2014", "ndash", "\u2013", "lsquo", "\u2018", "rsquo", "\u2019",
            "ldquo", "\u201c", "rdquo", "\u201d", "middot", "\u00b7", "copy", "\u00a9"};
        for (int i = 0; i < names.length; i += 2) {
            ENTITIES.put(names[i], names[i + 1]);
        }
    }

    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[A-Za-z]+);");

    static String decode(String s) {
        if (s.indexOf('&') == -1) {
            return s;
        }
        Matcher m = ENTITY.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r;
            try {
                r = e.startsWith("#x") ? new String(Character.toChars(Integer.parseInt(e.substring(2), 16)))
                    : e.startsWith("#") ? new String(Character.toChars(Integer.parseInt(e.substring(1))))
                    : ENTITIES.getOrDefault(e, m.group());
            } catch (IllegalArgumentException ex) {
                r = m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static Document xml(byte[] bytes) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setValidating(false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder b = f.newDocumentBuilder();
            return b.parse(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static List<Element> all(Element root, String localName) {
        List<Element> out = new ArrayList<>();
        NodeList list = root.getElementsByTagName("*");
        for (int i = 0; i < list.getLength(); i++) {
            if (localName.equals(local(list.item(i)))) {
                out.add((Element) list.item(i));
            }
        }
        return out;
    }

    private static Element first(Element root, String localName) {
        List<Element> list = all(root, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim().replaceAll("\\s+", " ");
    }
}
