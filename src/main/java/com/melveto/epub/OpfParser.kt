package com.melveto.epub

import com.dsg.openoz.xml.XPathReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Node

/**
 * A simple xml parser that is used to parse the metadata about the epub
 * book and retrieve the coverpage href attribute value.
 *
 * @property title The title of the book
 * @property creator The author of the book
 * @property publisher The publisher of the book
 * @property coverImage The path of the cover.xhtml file
 * @property isWellFormedXml True if the file is well-formed xml and was
 * correctly parsed
 */
class OpfParser {

    var title: String? = null
    var creator: String? = null
    var publisher: String? = null
    var coverImage: String? = null
    var isWellFormedXml: Boolean = false

    constructor(buffer: ByteArray?) {
        try {
            parseXml(ByteArrayInputStream(buffer))
        } catch (t: Exception) {
            isWellFormedXml = false
        }
    }

    constructor(ins: InputStream) {
        try {
            parseXml(ins)
        } catch (t: Exception) {
            isWellFormedXml = false
        }
    }

    @Throws(IOException::class)
    private fun parseXml(ins: InputStream) {
        val xmlReader = XPathReader(ins)

        // retrieve the metadata about the book
        var metadataNode = xmlReader.read("/package/metadata", XPathConstants.NODE) as Node

        // get all the metadata children
        var children = metadataNode.childNodes
        var len = children.length
        for (i in 0..< len) {
            val node = children.item(i)
            // Names are compared as written, so only elements with the literal dc: prefix match;
            // when one repeats, the last value wins.
            when (node.nodeName) {
                "dc:creator" -> creator = node.textContent
                "dc:title" -> title = node.textContent
                "dc:publisher" -> publisher = node.textContent
            }
        }

        // get the spine, which lists the reading order of the book
        metadataNode = xmlReader.read("/package/spine", XPathConstants.NODE) as Node

        // the first itemref node refers to the first page of the book,
        // which is taken as the cover page
        children = metadataNode.childNodes
        len = children.length
        var idref: String? = null
        for (i in 0..< len) {
            val item = children.item(i)
            if (item.nodeName == "itemref") {
                // An itemref without idref throws on the next line, ending parsing through the
                // constructor's catch.
                val idrefAttr = item.attributes.getNamedItem("idref")
                idref = idrefAttr.textContent
                break
            }
        }

        // With no itemref, the metadata fields stay set but coverImage is null and isWellFormedXml
        // false.
        if (idref == null) return

        // get the coverpage href attribute which contains the path of the
        // cover.xhtml file.
        metadataNode = xmlReader.read("/package/manifest", XPathConstants.NODE) as Node

        children = metadataNode.childNodes
        len = children.length
        for (i in 0..< len) {
            val item = children.item(i)
            if (item.nodeName == "item") {
                val attributes = item.attributes
                val idAttr = attributes.getNamedItem("id")
                val hrefAttr = attributes.getNamedItem("href")
                if (idAttr != null) {
                    // Only the first item with a matching id is used; the loop stops even when
                    // that item has no href.
                    if (idAttr.textContent == idref) {
                        if (hrefAttr != null) {
                            coverImage = hrefAttr.textContent
                            // isWellFormedXml is set only here, so it is true only when the cover
                            // href was found.
                            isWellFormedXml = true
                        }
                        break
                    }
                }
            }
        }
    }

}
