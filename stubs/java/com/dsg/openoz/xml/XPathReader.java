// Stand-in for com.dsg.openoz.xml.XPathReader: not the real library; no registry here serves it.
// Real XPath on the JDK's javax.xml, with the two constructors and the read call the parsers use.
package com.dsg.openoz.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses one XML document when it is made and answers XPath expressions against it. The parse is
 * not namespace-aware, so "/package/metadata" matches a document with a default xmlns and element
 * names keep their prefixes ("dc:title"). External DTDs are never loaded.
 */
public class XPathReader {

    private final Document document;
    private final XPath xpath;

    /** xml is a whole document; null or malformed XML throws IOException. */
    public XPathReader(String xml) throws IOException {
        if (xml == null) {
            throw new IOException("No XML to read");
        }
        document = parse(new InputSource(new StringReader(xml)));
        xpath = XPathFactory.newInstance().newXPath();
    }

    /** Reads the document from ins (not closed here); malformed XML throws IOException. */
    public XPathReader(InputStream ins) throws IOException {
        if (ins == null) {
            throw new IOException("No XML to read");
        }
        document = parse(new InputSource(ins));
        xpath = XPathFactory.newInstance().newXPath();
    }

    /**
     * Evaluates expression with the document node as context, so relative paths start below the
     * document. With XPathConstants.NODE the result is the first matching node, or null when none
     * matches.
     */
    public Object read(String expression, QName returnType) {
        try {
            return xpath.evaluate(expression, document, returnType);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad XPath expression: " + expression, e);
        }
    }

    private static Document parse(InputSource source) throws IOException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Every external entity (a DTD named in a DOCTYPE) reads as empty: nothing is fetched.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // Fatal errors throw; nothing is printed to stderr.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(source);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Unreadable XML: " + e.getMessage(), e);
        }
    }
}
