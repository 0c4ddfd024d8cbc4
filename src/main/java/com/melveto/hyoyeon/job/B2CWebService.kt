/*
 * Fetches an order's downloadable file list as XML and turns it into DTOs that the caller reads
 * back from the public fields. process sends one of two requests. Without a serial number,
 * readBook parses the rows into list, one DownloadDTO per row. With one, readSerial fills serial
 * from the first row and seriallist with one SerialSplitDTO per row. Both parsers walk only the
 * direct children of /root named row and read each row's attributes by name. The fields stay null
 * until process has run the matching parser, so callers must call it first.
 */
package com.melveto.hyoyeon.job

import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.dsg.openoz.xml.XPathReader
import java.io.IOException
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Node

/**
 * order_num goes into both request URLs as it is. A null or empty serial_num selects the book
 * listing instead of the serial listing.
 */
class B2CWebService(private val order_num: String, private val serial_num: String?) : UrlGet() {
    /**
     * Replaced by a new empty list on each readBook call. It is therefore empty rather than null
     * when the response has no /root or no rows.
     */
    var list: ArrayList<DownloadDTO>? = null
    /**
     * Only assigned while it is still null. A second process call on the same instance keeps the
     * values from the first serial response.
     */
    var serial: DownloadDTO? = null
    /**
     * Replaced by a new list on each readSerial call, with one entry per row element.
     */
    var seriallist: ArrayList<SerialSplitDTO>? = null

    @Throws(IOException::class)
    fun process() {
        // The two URLs differ only by the serial_num query parameter. An empty serial_num counts
        // as absent, the same as null.
        if (serial_num.isNullOrEmpty()) readBook(get("https://www.ebookstore.example/xml/b2c_order_book_file_list.asp?os=android&order_num=$order_num"))
        else readSerial(get("https://www.ebookstore.example/xml/b2c_order_book_file_list.asp?os=android&order_num=$order_num&serial_num=$serial_num"))
    }

    /**
     * Each row's attributes are collected into locals first and then copied onto a new
     * DownloadDTO. Attribute order in the XML therefore does not matter. Absent attributes stay
     * null, or 0 for the two Y/N flags.
     */
    private fun readBook(response: String) {
        val xpr = XPathReader(response)
        // Evaluates an XPath expression and casts the result to a nullable Node, so a missing
        // element yields null.
        val xprRead = fun(xPathString: String) = xpr.read(xPathString, XPathConstants.NODE) as Node?
        list = ArrayList<DownloadDTO>()
        val nodeRoot: Node? = xprRead("/root")
        if (nodeRoot != null) {
            val nodeList1 = nodeRoot.childNodes
            val nodeCount1 = nodeList1.length
            // childNodes also includes the text and comment nodes between rows, and the row name
            // check skips them. Rows nested deeper than /root are never visited.
            for (i in 0 until nodeCount1) {
                val nodeNext = nodeList1.item(i)
                if (nodeNext != null && "row" == nodeNext.nodeName) {
                    val attributes = nodeNext.attributes
                    val attrCount = attributes.length
                    var user_num: String? = null
                    // This local shadows the constructor's order_num. The DTO gets the row's
                    // attribute value, not the value used in the request.
                    var order_num: String? = null
                    var book_num: String? = null
                    var split_num: String? = null
                    var file_type: String? = null
                    var title: String? = null
                    var author: String? = null
                    var publisher: String? = null
                    var subtitle: String? = null
                    var service_type: String? = null
                    var expire_date: String? = null
                    var isbn: String? = null
                    var fixed_price: String? = null
                    var series_num: String? = null
                    var name: String? = null
                    var reader_type: String? = null
                    var order_time: String? = null
                    var before_series_num: String? = null
                    var series_title: String? = null
                    // complete_yn and set_yn become 1 only for the exact text Y. Any other value,
                    // lowercase y included, or a missing attribute gives 0.
                    var complete_yn = 0
                    var cover_book_num: String? = null
                    var series_count: String? = null
                    var order_rental_term: String? = null
                    var set_yn = 0
                    var expire_code: String? = null
                    var file_code: String? = null
                    var image_url: String? = null
                    var file_title: String? = null
                    var expire_time: String? = null
                    for (j in 0 until attrCount) {
                        val attrNext = attributes.item(j)
                        // Matches only attribute-type nodes with that exact name. The if-else
                        // chain stops at the first match, and unknown attribute names fall through
                        // and are ignored.
                        val isNodeName = fun(nodeName: String) = Node.ATTRIBUTE_NODE == attrNext.nodeType && nodeName == attrNext.nodeName
                        if (isNodeName("user_num")) user_num = attrNext.textContent
                        else if (isNodeName("order_num")) order_num = attrNext.textContent
                        else if (isNodeName("book_num")) book_num = attrNext.textContent
                        else if (isNodeName("split_num")) split_num = attrNext.textContent
                        else if (isNodeName("file_type")) file_type = attrNext.textContent
                        else if (isNodeName("title")) title = attrNext.textContent
                        else if (isNodeName("author")) author = attrNext.textContent
                        else if (isNodeName("publisher")) publisher = attrNext.textContent
                        else if (isNodeName("subtitle")) subtitle = attrNext.textContent
                        else if (isNodeName("service_type")) service_type = attrNext.textContent
                        else if (isNodeName("expire_date")) expire_date = attrNext.textContent
                        else if (isNodeName("isbn")) isbn = attrNext.textContent
                        else if (isNodeName("fixed_price")) fixed_price = attrNext.textContent
                        else if (isNodeName("series_num")) series_num = attrNext.textContent
                        else if (isNodeName("name")) name = attrNext.textContent
                        else if (isNodeName("reader_type")) reader_type = attrNext.textContent
                        else if (isNodeName("order_time")) order_time = attrNext.textContent
                        else if (isNodeName("before_series_num")) before_series_num = attrNext.textContent
                        else if (isNodeName("series_title")) series_title = attrNext.textContent
                        else if (isNodeName("complete_yn")) complete_yn = if ("Y" == attrNext.textContent) 1 else 0
                        else if (isNodeName("cover_book_num")) cover_book_num = attrNext.textContent
                        else if (isNodeName("series_count")) series_count = attrNext.textContent
                        else if (isNodeName("order_rental_term")) order_rental_term = attrNext.textContent
                        else if (isNodeName("set_yn")) set_yn = if ("Y" == attrNext.textContent) 1 else 0
                        else if (isNodeName("expire_code")) expire_code = attrNext.textContent
                        else if (isNodeName("file_code")) file_code = attrNext.textContent
                        else if (isNodeName("image_url")) image_url = attrNext.textContent
                        else if (isNodeName("file_title")) file_title = attrNext.textContent
                        else if (isNodeName("expire_time")) expire_time = attrNext.textContent
                    }
                    val p_book = DownloadDTO()
                    p_book.author = author
                    p_book.book_num = book_num
                    p_book.expire_date = expire_date
                    p_book.file_type = file_type
                    // Example: fixed_price 9000 becomes the int 9000. An empty or absent value
                    // leaves the DTO's field untouched.
                    if (!fixed_price.isNullOrEmpty()) p_book.fixed_price = fixed_price.toInt()
                    p_book.isbn = isbn
                    p_book.name = name
                    p_book.order_num = order_num
                    p_book.publisher = publisher
                    p_book.series_num = series_num
                    // Unknown or missing service types count as a purchase (1)
                    p_book.service_type = 1
                    // Example: rental gives 6, freeticket 7, rental_10 10 and buy 1. A value
                    // differing only by case, such as Rental, keeps the default 1.
                    if ("rental" == service_type) p_book.service_type = 6 else if ("buy" == service_type) p_book.service_type = 1 else if ("freeticket" == service_type) p_book.service_type = 7 else if ("rental_10" == service_type) p_book.service_type = 10
                    p_book.split_num = split_num
                    p_book.subtitle = subtitle
                    p_book.title = title
                    p_book.user_num = user_num
                    p_book.reader_type = reader_type
                    p_book.order_time = order_time
                    p_book.before_series_num = before_series_num
                    p_book.series_title = series_title
                    p_book.isComplete_yn = complete_yn
                    p_book.cover_book_num = cover_book_num
                    // A count such as 12 becomes 12. A non-numeric value such as 12a prints the
                    // stack trace and leaves series_count as the DTO already had it, and the row
                    // is still added.
                    if (!series_count.isNullOrEmpty()) try {
                        p_book.series_count = series_count.toInt()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                    // Same handling as series_count: a non-numeric rental term is logged and
                    // skipped, and the row is kept.
                    if (!order_rental_term.isNullOrEmpty()) try {
                        p_book.order_rental_term = order_rental_term.toInt()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                    p_book.isSet_yn = set_yn
                    p_book.expire_code = expire_code
                    p_book.file_code = file_code
                    p_book.image_url = image_url
                    p_book.file_title = file_title
                    p_book.expire_time = expire_time
                    // Rows are appended in document order.
                    list!!.add(p_book)
                }
            }
        }
    }

    /**
     * Every row yields a SerialSplitDTO for its split, while the shared serial header comes from
     * the first row that is parsed.
     */
    private fun readSerial(response: String) {
        val xpr = XPathReader(response)
        val xprRead = fun(xPathString: String) = xpr.read(xPathString, XPathConstants.NODE) as Node?
        seriallist = ArrayList()
        val nodeRoot = xprRead("/root")
        if (nodeRoot != null) {
            val nodeList1 = nodeRoot.childNodes
            val nodeCount1 = nodeList1.length
            for (i in 0 until nodeCount1) {
                val nodeNext = nodeList1.item(i)
                if (nodeNext != null && "row" == nodeNext.nodeName) {
                    val attributes = nodeNext.attributes
                    val attrCount = attributes.length
                    var user_num: String? = null
                    var order_num: String? = null
                    var book_num: String? = null
                    var split_num: String? = null
                    var file_type: String? = null
                    var title: String? = null
                    var author: String? = null
                    var publisher: String? = null
                    var serialcount: String? = null
                    var isbn: String? = null
                    var fixed_price: String? = null
                    var name: String? = null
                    var view_yn: String? = null
                    var download_yn: String? = null
                    var order_time: String? = null
                    var order_rental_term: String? = null
                    for (j in 0 until attrCount) {
                        val attrNext = attributes.item(j)
                        val isNodeName = fun(nodeName: String) = Node.ATTRIBUTE_NODE == attrNext.nodeType && nodeName == attrNext.nodeName
                        // The serial_num attribute is stored in book_num, which then becomes the
                        // header's book_num.
                        if (isNodeName("user_num")) user_num = attrNext.textContent
                        else if (isNodeName("order_num")) order_num = attrNext.textContent
                        else if (isNodeName("serial_num")) book_num = attrNext.textContent
                        else if (isNodeName("split_num")) split_num = attrNext.textContent
                        else if (isNodeName("file_type")) file_type = attrNext.textContent
                        else if (isNodeName("title")) title = attrNext.textContent
                        else if (isNodeName("author")) author = attrNext.textContent
                        else if (isNodeName("publisher")) publisher = attrNext.textContent
                        else if (isNodeName("serialcount")) serialcount = attrNext.textContent
                        else if (isNodeName("isbn")) isbn = attrNext.textContent
                        else if (isNodeName("fixed_price")) fixed_price = attrNext.textContent
                        else if (isNodeName("name")) name = attrNext.textContent
                        else if (isNodeName("view_yn")) view_yn = attrNext.textContent
                        else if (isNodeName("download_yn")) download_yn = attrNext.textContent
                        else if (isNodeName("order_time")) order_time = attrNext.textContent
                        else if (isNodeName("order_rental_term")) order_rental_term = attrNext.textContent
                    }
                    // The serial itself is built once, from the first row
                    if (serial == null) {
                        serial = DownloadDTO()
                        serial!!.author = author
                        serial!!.book_num = book_num
                        serial!!.file_type = file_type
                        if (!fixed_price.isNullOrEmpty()) serial!!.fixed_price = fixed_price.toInt()
                        serial!!.isbn = isbn
                        serial!!.order_num = order_num
                        serial!!.publisher = publisher
                        // The header gets service_type 2 and split_num 000 whatever the row
                        // carries, unlike the string mapping used in readBook.
                        serial!!.service_type = 2
                        serial!!.split_num = "000"
                        serial!!.title = title
                        serial!!.user_num = user_num
                    }
                    val p_serial = SerialSplitDTO()
                    // Example: serialcount 25 becomes 25. An empty or missing value leaves the
                    // DTO's default.
                    if (!serialcount.isNullOrEmpty()) p_serial.serialcount = serialcount.toInt()
                    p_serial.split_num = split_num
                    p_serial.file_type = file_type
                    p_serial.name = name
                    if (!fixed_price.isNullOrEmpty()) p_serial.fixed_price = fixed_price.toInt()
                    p_serial.isbn = isbn
                    p_serial.view_yn = view_yn
                    p_serial.download_yn = download_yn
                    p_serial.order_time = order_time
                    if (!order_rental_term.isNullOrEmpty()) try {
                        p_serial.order_rental_term = order_rental_term.toInt()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                    // Each row, including the first one used for the header, gets its own entry in
                    // document order.
                    seriallist!!.add(p_serial)
                }
            }
        }
    }
}
