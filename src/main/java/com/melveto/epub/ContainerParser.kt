package com.melveto.epub

import com.dsg.openoz.xml.XPathReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Node

/**
 * A simple xml parser that is used to parse the META-INF/container.xml and
 * retrieve the full-path attribute value of the rootfile (.opf file).
 *
 * @property rootfile The full path of the .opf file
 * @property isWellFormedXml True if the file is well-formed xml and was
 * correctly parsed
 */
class ContainerParser {

    var rootfile: String? = null
    var isWellFormedXml: Boolean = false

    /**
     * Any failure here, including a null buffer, leaves rootfile null and isWellFormedXml false.
     */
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
        val reader = XPathReader(ins)
        // Only a single rootfile node is read, so an extra rootfile element after the first is
        // ignored.
        val node = reader.read("/container/rootfiles/rootfile", XPathConstants.NODE) as Node

        // This should have the path to rootfile
        val idx = node.attributes.getNamedItem("full-path")
        // isWellFormedXml turns true only when full-path is present; without it both properties
        // keep their defaults.
        if (idx != null) {
            rootfile = idx.textContent
            isWellFormedXml = true
        }
    }

}
