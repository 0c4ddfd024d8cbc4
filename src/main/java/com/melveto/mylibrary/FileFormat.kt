/*
 * Classifies book files by two kinds of key: the one-character file_type codes stored with a book,
 * and a file name's extension. getFileFormat and getFileFormatByFileName return the numeric format
 * constants. getPlayType groups a code into BOOK, AUDIO or ZIP, and isEpub, isPdf and isAudio each
 * answer one yes/no question. Code comparisons ignore case, so "a" matches FILE_TYPE_BPUB, and
 * null or unknown input yields UNDEFINED, 0 or false.
 */
package com.melveto.mylibrary

object FileFormat {
    const val UNDEFINED = 0

    const val HSC  = 1
    const val HUL  = 2
    const val EPB  = 3
    const val EPP  = 4
    const val BPUB = 5
    const val PPUB = 6
    const val KPUB = 7
    const val BPDF = 8
    const val PPDF = 9
    const val BAUD = 10
    const val PAUD = 11
    const val BZIP = 12
    const val AUD  = 13
    const val EPUB = 14
    const val KPDF = 15

    /**
     * Play-type values returned by getPlayType. They overlap the format numbers (ZIP and EPB are
     * both 3), so a value only has meaning together with the function that produced it.
     */
    const val ZIP  = 3
    const val BOOK = 1
    const val AUDIO = 2

    /**
     * Only these eight codes are recognised by the code-based functions. EPP, PPUB, PPDF, PAUD,
     * AUD, HSC and HUL can be reached only through getFileFormatByFileName.
     */
    const val FILE_TYPE_BPUB = "A"
    const val FILE_TYPE_KPUB = "9"
    const val FILE_TYPE_BPDF = "B"
    const val FILE_TYPE_BAUD = "D"
    const val FILE_TYPE_BZIP = "C"
    const val FILE_TYPE_EPB  = "6"
    const val FILE_TYPE_EPUB = "U"
    const val FILE_TYPE_KPDF = "F"

    /**
     * Every recognised non-audio, non-zip code gives BOOK. For example "b" gives BOOK, "d" gives
     * AUDIO and "c" gives ZIP.
     */
    fun getPlayType(file_type: String?): Int {
        val equals = { f: String -> f.equals(file_type, ignoreCase = true)}
        if (file_type == null) {
            return UNDEFINED
        } else if (equals(FILE_TYPE_BAUD)) {
            return AUDIO
        } else if (equals(FILE_TYPE_BZIP)) {
            return ZIP
        } else if (equals(FILE_TYPE_BPDF)) {
            return BOOK
        } else if (equals(FILE_TYPE_BPUB)) {
            return BOOK
        } else if (equals(FILE_TYPE_KPUB)) {
            return BOOK
        } else if (equals(FILE_TYPE_EPB)) {
            return BOOK
        } else if (equals(FILE_TYPE_KPDF)) {
            return BOOK
        } else if (equals(FILE_TYPE_EPUB)) {
            return BOOK
        }
        return UNDEFINED
    }

    /**
     * Returns 0 rather than the UNDEFINED name for null or unknown codes; the value is the same.
     */
    fun getFileFormat(file_type: String?): Int {
        val equals = { f: String -> f.equals(file_type, ignoreCase = true)}
        if (file_type == null) {
            return 0
        } else if (equals(FILE_TYPE_BAUD)) {
            return FileFormat.BAUD
        } else if (equals(FILE_TYPE_BZIP)) {
            return FileFormat.BZIP
        } else if (equals(FILE_TYPE_BPDF)) {
            return FileFormat.BPDF
        } else if (equals(FILE_TYPE_BPUB)) {
            return FileFormat.BPUB
        } else if (equals(FILE_TYPE_KPUB)) {
            return FileFormat.KPUB
        } else if (equals(FILE_TYPE_EPB)) {
            return FileFormat.EPB
        } else if (equals(FILE_TYPE_KPDF)) {
            return FileFormat.KPDF
        } else if (equals(FILE_TYPE_EPUB)) {
            return FileFormat.EPUB
        }
        return 0
    }

    /**
     * True for the BPUB, KPUB, EPB and EPUB codes only.
     */
    fun isEpub(file_type: String?): Boolean {
        val equals = { f: String -> f.equals(file_type, ignoreCase = true)}

        if (file_type == null) {
            return false
        } else if (equals(FILE_TYPE_BAUD)) {
            return false
        } else if (equals(FILE_TYPE_BZIP)) {
            return false
        } else if (equals(FILE_TYPE_BPDF)) {
            return false
        } else if (equals(FILE_TYPE_BPUB)) {
            return true
        } else if (equals(FILE_TYPE_KPUB)) {
            return true
        } else if (equals(FILE_TYPE_EPB)) {
            return true
        } else if (equals(FILE_TYPE_KPDF)) {
            return false
        } else if (equals(FILE_TYPE_EPUB)) {
            return true
        }
        return false
    }

    /**
     * True for BPDF and KPDF only; EPUB and unknown codes fall through to false.
     */
    fun isPdf(file_type: String?): Boolean {
        val equals = { f: String -> f.equals(file_type, ignoreCase = true)}

        if (file_type == null) {
            return false
        } else if (equals(FILE_TYPE_BAUD)) {
            return false
        } else if (equals(FILE_TYPE_BZIP)) {
            return false
        } else if (equals(FILE_TYPE_BPDF)) {
            return true
        } else if (equals(FILE_TYPE_BPUB)) {
            return false
        } else if (equals(FILE_TYPE_KPUB)) {
            return false
        } else if (equals(FILE_TYPE_EPB)) {
            return false
        } else if (equals(FILE_TYPE_KPDF)) {
            return true
        }
        return false
    }

    /**
     * Only the BAUD code returns true.
     */
    fun isAudio(file_type: String?): Boolean {
        val equals = { f: String -> f.equals(file_type, ignoreCase = true)}

        if (file_type == null) {
            return false
        } else if (equals(FILE_TYPE_BAUD)) {
            return true
        } else if (equals(FILE_TYPE_BZIP)) {
            return false
        } else if (equals(FILE_TYPE_BPDF)) {
            return false
        } else if (equals(FILE_TYPE_BPUB)) {
            return false
        } else if (equals(FILE_TYPE_KPUB)) {
            return false
        } else if (equals(FILE_TYPE_EPB)) {
            return false
        } else if (equals(FILE_TYPE_KPDF)) {
            return false
        }
        return false
    }

    /**
     * Extensions are matched with their dot. .cpub, .cpdf and .caud map to the same formats as
     * .bpub, .bpdf and .baud, and .zip maps to BZIP. A name without an extension makes findExt
     * return null, which matches nothing and gives UNDEFINED.
     */
    fun getFileFormatByFileName(file_name: String?): Int {
        var content = file_name
        val findExt = findExt(content)
        val equals = { f: String -> f.equals(findExt, ignoreCase = true) }
        if (content == null) {
            return UNDEFINED
        } else if (equals(".epb")) {
            return EPB
        } else if (equals(".epp")) {
            return EPP
        } else if (equals(".bpub") || equals(".cpub")) {
            return BPUB
        } else if (equals(".ppub")) {
            return PPUB
        } else if (equals(".kpub")) {
            return KPUB
        } else if (equals(".bpdf") || equals(".cpdf")) {
            return BPDF
        } else if (equals(".ppdf")) {
            return PPDF
        } else if (equals(".baud") || equals(".caud")) {
            return BAUD
        } else if (equals(".paud")) {
            return PAUD
        } else if (equals(".aud")) {
            return AUD
        } else if (equals(".zip")) {
            return BZIP
        } else if (equals(".hsc")) {
            return HSC
        } else if (equals(".hul")) {
            return HUL
        } else if (equals(".epub")) {
            return EPUB
        } else if (equals(".kpdf")) {
            return KPDF
        }
        return UNDEFINED
    }

    /**
     * Returns the extension with its dot and looks only after the last /, so a dot in a directory
     * name is ignored: "dir.v/file" gives null and "a/b.tar.zip" gives ".zip". A trailing dot
     * returns ".", and null input returns null.
     */
    fun findExt(filePath: String?): String? {
        var nIndex: Int
        if (filePath != null) {
            nIndex = filePath.lastIndexOf('/')
            return if (nIndex != -1) {
                val fileName = filePath.substring(nIndex + 1)
                nIndex = fileName.lastIndexOf('.')
                if (nIndex != -1) {
                    fileName.substring(nIndex)
                } else {
                    null
                }
            } else {
                nIndex = filePath.lastIndexOf('.')
                if (nIndex != -1) {
                    filePath.substring(nIndex)
                } else {
                    null
                }
            }
        }

        return null

    }
}
