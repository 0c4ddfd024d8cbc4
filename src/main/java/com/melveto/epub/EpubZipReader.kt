package com.melveto.epub

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.util.StringTokenizer
import java.util.zip.ZipFile

/**
 * A class used to read files inside the epub file. It holds the file open until [close].
 *
 * @param filePath The full path of the epub file
 */
class EpubZipReader @Throws(IOException::class) constructor(filePath: String) : Closeable {

    // The epub file is literally a zip file that stores different folders
    // and files inside of it.
    private val zip = ZipFile(filePath)
    // a parser used to parse the metadata/opf file
    private var opfParser: OpfParser? = null
    // the path of the opf metadata file
    private var rootfile: String? = null
    // the path of the opf file without the filename
    private var rootPath: String? = null

    /**
     * Parsing happens once, at construction; a missing container or opf leaves opfParser null, and
     * every getter then returns null.
     */
    init {
        try {
            readOpf()
        } catch (e: Exception) {
            zip.close()
            throw e
        }
    }

    override fun close() = zip.close()

    /**
     * Reads and gets the content from the META-INF/container.xml file
     * @return The content of the container.xml file in an input stream, or
     * null if there is no such file
     */
    private fun readContainer(): InputStream? {
        // this should retrive a file named META-INF/container.xml inside the
        // epub file, this file contains the metadata about the opf file.
        val container = zip.getEntry("META-INF/container.xml")
        return if (container == null) null else
            zip.getInputStream(container)
    }

    /**
     * Reads and extracts a file on a specific [file] location within
     * the epub zip file.
     * @param file [String] - the path of the file in epub zip file
     * @return [InputStream]
     */
    @Throws(IOException::class)
    fun readFile(file: String): InputStream? {
        // the entry should contain the file in the [file] path of the epub file.
        val entry = zip.getEntry(file)
        // Entry names must match exactly and are case-sensitive, so a path with a leading slash
        // finds nothing.
        return if (entry == null) null else zip.getInputStream(entry)
    }

    /**
     * Reads and parses the opf file
     */
    private fun readOpf() {
        val ins = readContainer() ?: return
        val containerParser = ContainerParser(ins)
        // the container should have a rootfile attribute that should have
        // the path to the opf file.
        rootfile = ins.use { containerParser.rootfile } ?: return
        // For example, "OEBPS/content.opf" gives rootPath "OEBPS"; an opf at the zip root leaves
        // rootPath null, which matchParent treats as the root.
        val idx = rootfile!!.lastIndexOf('/')
        if (idx != -1) {
            rootPath = rootfile!!.substring(0, idx)
        }
        val opfIns = readFile(rootfile!!)
        if (opfIns != null) {
            // parse the opf file.
            opfParser = opfIns.use { OpfParser(it) }
        }
    }

    private fun stripDir(dir: String, stack: ArrayList<String>) {
        // StringTokenizer skips empty segments, so "a//b/" yields [a, b] and a leading slash is
        // dropped.
        val tokens = StringTokenizer(dir, "/")
        while (tokens.hasMoreTokens()) {
            stack.add(tokens.nextToken())
        }
    }

    /**
     * Returns the epub book's title
     */
    val title: String?
        @Throws(IOException::class)
        get() {
            return opfParser?.title
        }

    /**
     * Returns the epub book's author
     */
    val creator: String?
        @Throws(IOException::class)
        get() {
            return opfParser?.creator
        }

    /**
     * Returns the epub book's publisher
     */
    val publisher: String?
        @Throws(IOException::class)
        get() {
            return opfParser?.publisher
        }

    /**
     * Returns the full path of the epub book's cover image
     */
    val coverImage: String?
        @Throws(IOException::class)
        get() {
            // Two steps: the opf href is resolved against rootPath, then the img src against the
            // cover page's folder. With rootPath "OEBPS", href "Text/cover.xhtml" and src
            // "../Images/c.jpg", the result is "OEBPS/Images/c.jpg".
            val parser = opfParser ?: return null
            val coverImageHref = parser.coverImage ?: return null
            val mixPath = matchParent(rootPath, coverImageHref)
            val stream = readFile(mixPath) ?: return null
            val coverParser = CoverXhtmlParser(stream)
            var coverImage = stream.use { coverParser.coverImage } ?: return null
            var lastDir: String? = null
            val idx = mixPath.lastIndexOf('/')
            if (idx != -1) {
                lastDir = mixPath.substring(0, idx)
            }
            return matchParent(lastDir, coverImage)
        }

    private fun matchParent(parent: String?, path: String): String {
        val dir1 = ArrayList<String>()
        // a null parent means the path is relative to the root of the epub file
        if (parent != null) {
            stripDir(parent, dir1)
        }
        val parent = ArrayList<String>()
        stripDir(path, parent)
        for (i in 0..<parent.size) {
            val p = parent[i]
            if (p == ".") {
                continue
            }
            if (p == "..") {
                if (dir1.size > 0) {
                    dir1.removeAt(dir1.size - 1)
                } else {
                    // A ".." with nothing left to pop is kept literally, so the result can start
                    // with "..".
                    dir1.add(p)
                }
            } else if (dir1.size > i) {
                if (dir1[i] != p) {
                    dir1.add(p)
                }
            } else {
                dir1.add(p)
            }
        }
        // An empty segment list yields "".
        var s = ""
        for (i in 0..<dir1.size) {
            s += dir1[i]
            if (i < dir1.size - 1) {
                s += "/"
            }
        }
        return s
    }

}
