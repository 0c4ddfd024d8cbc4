/*
 * Stand-in for the store's file servers (book files, previews, covers, font and voice zips): makes
 * the bytes of a catalogue book in the plain formats the app's engine stand-ins read, kept small:
 * - EPUB (.epub, and the same zip under a protected name such as .bpub/.kpub): a valid EPUB 3 zip
 *   (mimetype stored first, META-INF/container.xml, OEBPS/content.opf with an NCX and a nav
 *   document, one XHTML file per chapter with Korean text, an image and a footnote).
 * - PDF (.ppdf, and .bpdf/.kpdf): made with Apache PDFBox, one page per chapter (a coloured frame
 *   and a line of text in Helvetica), an outline with one entry per page and an Info title.
 * - Audio book (.paud, and .baud): a zip holding audio.wav (PCM signed 16-bit little-endian,
 *   44100 Hz, stereo), cover.jpg, images/pN.jpg and timeline.xml: a root "timeline" with
 *   img (start, href), sub (start, end; text) and vib (start, end, level) elements, times written
 *   "h:mm:ss.ff" as Vibration.parseTime reads them.
 * Every file is made from the book's own fields (title, chapters, length), never from the maker's
 * files.
 */
package com.melveto.stub.server;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PageMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class BookFiles {
    private BookFiles() {
    }

    /** The chapters of a book: "제N장" headings with a few sentences each, from its title. */
    static List<String[]> chapters(Store.Book book, int count) {
        List<String[]> list = new ArrayList<>();
        for (int c = 1; c <= count; c++) {
            String heading = "제" + c + "장";
            StringBuilder text = new StringBuilder();
            for (int s = 1; s <= 6; s++) {
                text.append(book.fullTitle()).append("의 ").append(c).append("장 ").append(s)
                        .append("번째 문장입니다. ");
            }
            list.add(new String[]{heading, text.toString().trim()});
        }
        return list;
    }

    // ---- EPUB ----

    static byte[] epub(Store.Book book, int chapterCount) throws IOException {
        List<String[]> chapters = chapters(book, chapterCount);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry first = new ZipEntry("mimetype");
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            zip.write(mimetype);
            zip.closeEntry();

            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");

            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            StringBuilder navPoints = new StringBuilder();
            StringBuilder navList = new StringBuilder();
            for (int i = 1; i <= chapters.size(); i++) {
                String[] ch = chapters.get(i - 1);
                manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                navPoints.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i)
                        .append("\"><navLabel><text>").append(Xml.esc(ch[0])).append("</text></navLabel><content src=\"c")
                        .append(i).append(".xhtml\"/></navPoint>");
                navList.append("<li><a href=\"c").append(i).append(".xhtml\">").append(Xml.esc(ch[0])).append("</a></li>");

                StringBuilder body = new StringBuilder();
                body.append("<h1 id=\"h").append(i).append("\">").append(Xml.esc(ch[0])).append("</h1>");
                if (i == 1) {
                    body.append("<p><img src=\"images/cover.jpg\" alt=\"").append(Xml.esc(book.fullTitle())).append("\"/></p>");
                }
                for (String sentence : ch[1].split("(?<=\\. )")) {
                    body.append("<p>").append(Xml.esc(sentence.trim())).append("</p>");
                }
                if (i == 2) {
                    body.append("<p>각주가 있는 문장입니다.<a epub:type=\"noteref\" href=\"#fn1\">1</a></p>")
                            .append("<aside epub:type=\"footnote\" id=\"fn1\"><p>")
                            .append(Xml.esc(book.fullTitle())).append("의 각주입니다.</p></aside>");
                }
                put(zip, "OEBPS/c" + i + ".xhtml", xhtml(ch[0], body.toString()));
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:identifier id=\"uid\">urn:stub:" + Xml.esc(book.key()) + "</dc:identifier>"
                    + "<dc:title>" + Xml.esc(book.fullTitle()) + "</dc:title>"
                    + "<dc:creator>" + Xml.esc(book.author) + "</dc:creator>"
                    + "<dc:publisher>" + Xml.esc(book.publisher) + "</dc:publisher>"
                    + "<dc:language>ko</dc:language></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                    + "<item id=\"cover\" href=\"images/cover.jpg\" media-type=\"image/jpeg\" properties=\"cover-image\"/>"
                    + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                    + "<head><meta name=\"dtb:uid\" content=\"urn:stub:" + Xml.esc(book.key()) + "\"/></head>"
                    + "<docTitle><text>" + Xml.esc(book.fullTitle()) + "</text></docTitle>"
                    + "<navMap>" + navPoints + "</navMap></ncx>");
            put(zip, "OEBPS/nav.xhtml", xhtml("목차", "<nav epub:type=\"toc\" id=\"toc\"><ol>" + navList + "</ol></nav>"));
            ZipEntry cover = new ZipEntry("OEBPS/images/cover.jpg");
            zip.putNextEntry(cover);
            zip.write(jpeg(book.key(), 150, 210));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String xhtml(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"ko\">"
                + "<head><title>" + Xml.esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // ---- PDF ----

    static byte[] pdf(Store.Book book, int pageCount) throws IOException {
        List<String[]> chapters = chapters(book, pageCount);
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.getDocumentInformation().setTitle(book.fullTitle());
            doc.getDocumentInformation().setAuthor(book.author);
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            doc.getDocumentCatalog().setPageMode(PageMode.USE_OUTLINES);
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            int hue = Math.abs(book.key().hashCode());
            for (int p = 0; p < pageCount; p++) {
                PDPage page = new PDPage(new PDRectangle(420, 595));
                doc.addPage(page);
                try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                    c.setNonStrokingColor(((hue >> (p % 3 * 3)) % 7) / 10f + 0.2f, 0.45f, 0.70f);
                    c.addRect(30, 30, 360, 535);
                    c.fill();
                    c.setNonStrokingColor(1f, 1f, 1f);
                    c.addRect(50, 50, 320, 495);
                    c.fill();
                    c.setNonStrokingColor(0f, 0f, 0f);
                    c.beginText();
                    c.setFont(font, 24);
                    c.newLineAtOffset(70, 480);
                    c.showText(pdfAscii(book.key()));
                    c.setFont(font, 14);
                    c.newLineAtOffset(0, -40);
                    c.showText("Page " + (p + 1) + " of " + pageCount);
                    c.endText();
                }
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle(chapters.get(p)[0]);
                item.setDestination(page);
                outline.addLast(item);
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static String pdfAscii(String s) {
        return s.replaceAll("[^A-Za-z0-9 ._-]", "");
    }

    // ---- audio book ----

    /**
     * @param seconds whole seconds of sound; one image and one subtitle per second
     */
    static byte[] audio(Store.Book book, int seconds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("audio.wav"));
            zip.write(wav(seconds, 220 + Math.abs(book.key().hashCode()) % 440));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("cover.jpg"));
            zip.write(jpeg(book.key(), 150, 150));
            zip.closeEntry();
            StringBuilder timeline = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<timeline>");
            List<String[]> lines = chapters(book, seconds);
            for (int s = 0; s < seconds; s++) {
                String href = "images/p" + (s + 1) + ".jpg";
                zip.putNextEntry(new ZipEntry(href));
                zip.write(jpeg(book.key() + s, 120, 90));
                zip.closeEntry();
                timeline.append("<img start=\"").append(clock(s)).append("\" href=\"").append(href).append("\"/>");
                timeline.append("<sub start=\"").append(clock(s)).append("\" end=\"").append(clock(s + 1)).append("\">")
                        .append(Xml.esc(lines.get(s)[0] + " " + book.fullTitle())).append("</sub>");
            }
            timeline.append("<vib start=\"").append(clock(0)).append("\" end=\"0:00:00.50\" level=\"1\"/>");
            timeline.append("</timeline>");
            put(zip, "timeline.xml", timeline.toString());
        }
        return bytes.toByteArray();
    }

    private static String clock(int seconds) {
        return String.format(java.util.Locale.ROOT, "%d:%02d:%02d.00", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** A sine tone at a quarter of full scale, fading in and out over the first and last 50 ms. */
    private static byte[] wav(int seconds, int hz) {
        int rate = 44100;
        int frames = rate * seconds;
        int dataLength = frames * 4;
        byte[] out = new byte[44 + dataLength];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        int fade = rate / 20;
        for (int i = 0; i < frames; i++) {
            double gain = Math.min(1.0, Math.min(i, frames - 1 - i) / (double) fade);
            short v = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000 * gain);
            b.putShort(v).putShort(v);
        }
        return out;
    }

    // ---- images and zips ----

    /** A JPEG of one colour taken from the seed, with a lighter band across its middle. */
    static byte[] jpeg(String seed, int width, int height) throws IOException {
        int h = seed.hashCode();
        Color color = new Color(60 + (h & 0x7F), 60 + (h >> 8 & 0x7F), 60 + (h >> 16 & 0x7F));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.brighter().brighter());
        g.fillRect(0, height * 2 / 5, width, height / 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }

    /** A zip holding one file under each given name; null when the source file is missing. */
    static byte[] zipOf(File source, String... names) throws IOException {
        if (source == null || !source.isFile()) {
            return null;
        }
        byte[] data = Files.readAllBytes(source.toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setLevel(1);
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The voice pack: one description file of the voice per entry. */
    static byte[] voiceZip(String voice, String language) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, voice + "/voice.properties", "name=" + voice + "\nlanguage=" + language + "\nsample_rate=22050\n");
        }
        return bytes.toByteArray();
    }
}
