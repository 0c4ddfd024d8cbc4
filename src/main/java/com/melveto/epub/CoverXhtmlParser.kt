/*
 * Parses an XHTML cover page into a DOM and records the src of its first img element as
 * coverImage. Each constructor runs parseXml once. parseXml builds the document through
 * createDocument, finds the first body, and then searches that body's subtree depth-first with
 * findImgTag. Any exception thrown while parsing is caught in the constructor, which leaves
 * coverImage null and isWellFormedXml false.
 */
package com.melveto.epub

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.xml.sax.SAXException

/**
 * A DOM parser that is used to parse the cover.xhtml file and retrieve the
 * url of the cover image path.
 *
 * @property coverImage The full path of the cover image.
 * @property isWellFormedXml True if the file is well-formed xml and was
 * correctly parsed
 */
class CoverXhtmlParser {

    var coverImage: String? = null
    var isWellFormedXml: Boolean = false

    constructor(buffer: ByteArray?) {
        try {
            parseXml(ByteArrayInputStream(buffer))
        } catch (e: Exception) {
            isWellFormedXml = false
        }
    }

    constructor(ins: InputStream) {
        try {
            parseXml(ins)
        } catch (e: Exception) {
            isWellFormedXml = false
        }
    }

    @Throws(IOException::class)
    private fun parseXml(ins: InputStream) {
        try {
            // A null document, returned when no builder is available, leaves coverImage unset
            // without raising an error.
            val doc = createDocument(ins) ?: return
            val bodies = doc.getElementsByTagName("body")
            val len = bodies.length
            var body: Node? = null
            // Only the first body is searched; the name check repeats the match that
            // getElementsByTagName already made.
            for (i in 0..< len) {
                val tmp = bodies.item(i)
                if (tmp.nodeName == "body") {
                    body = tmp
                    break
                }
            }
            if (body == null) return
            val children = body.childNodes
            val numChildren = children.length
            var imgNode: Node? = null
            // A child with descendants is searched fully before its next sibling, so the first img
            // in document order wins. For example, body > div > img src="a.jpg" followed by body >
            // img src="b.jpg" yields "a.jpg".
            for (i in 0..< numChildren) {
                val tmp = children.item(i)
                if (tmp.nodeName == "img") {
                    imgNode = tmp
                    break
                } else if (tmp.hasChildNodes()) {
                    imgNode = findImgTag(tmp)
                    if (imgNode != null) break
                }
            }
            if (imgNode != null) {
                // An img without a src attribute ends parsing with coverImage still null.
                val srcNode = imgNode.attributes.getNamedItem("src") ?: return
                coverImage = srcNode.textContent
            }
        } catch (ioe: IOException) {
            throw ioe
        } catch (e: Exception) {
            // Non-IO failures such as SAX errors are rewrapped as IOException, keeping only the
            // message.
            throw IOException(e.message)
        }
    }

    /**
     * Recursive preorder search that returns the first descendant named img, or null if there is
     * none.
     */
    private fun findImgTag(parent: Node): Node? {
        val children = parent.childNodes
        val len = children.length
        for (i in 0..< len) {
            val node = children.item(i) ?: continue
            if (node.nodeName == "img") {
                return node
            }
            if (node.hasChildNodes()) {
                val imgNode = findImgTag(node)
                if (imgNode != null) {
                    return imgNode
                }
            }
        }
        return null
    }

    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    private fun createDocument(stream: InputStream): Document? {
        val dbf = DocumentBuilderFactory.newInstance()
        // keep external entities out of the parsed document
        try {
            // Turning off external general and parameter entities stops references from being
            // resolved to outside resources. A parser that rejects these features still parses
            // with its defaults.
            dbf?.setFeature("http://xml.org/sax/features/external-general-entities", false)
            dbf?.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (e: ParserConfigurationException) {
            // the parser does not support these features
        }
        val db = dbf?.newDocumentBuilder() ?: return null
        return db.parse(stream)
    }

}
