/*
 * Fetches the last reading position of a book from the server and turns it into a ReadInfoDTO.
 * process looks up the local book by download_id and picks its identifiers from the book itself, a
 * serial split, or a series entry, depending on service_type. download builds a GET query from
 * those fields and parses the XML reply. findString fills dto from the first row's attributes.
 * process returns that dto, or null when the type needs no position, nothing was found, or any
 * step threw.
 */
package com.melveto.hyoyeon.manage

import com.melveto.bookplayer.BookPlayer
import com.melveto.hyoyeon.job.UrlGet
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.dsg.openoz.xml.XPathReader
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Node

class DownloadLastReadInfo(private val download_id: Long, private val sub_id: Long) : UrlGet() {

	companion object {
		//서버로부터 받은 String (2008-01-02T13:40:57.163)을 (2008-01-02 13:40:57.163) 형태로 변경하는 함수
		fun convertISOtime(time: String?): String {
			// For example, "2008-01-02T13:40:57.163" becomes "2008-01-02" + " " + "13:40:57.163".
			// A string of 10 chars or fewer is returned unchanged, and null throws from !!.
			var isoTime = time!!

			if (isoTime.length > 10) {
				val datePart = isoTime.substring(0, 10)
				val timePart = isoTime.substring(11)
				isoTime = "$datePart $timePart"
			}

			return isoTime
		}
	}

	/**
	 * Receives the parser's return value, which findString always sets to an empty string.
	 */
	private var error_num: String? = null

	private var mylibrary: MyLibraryManager? = null

	private var book_num: String? = null
	private var split_num: String? = null
	private var file_type: String? = null
	private var member_num: String? = null

	/**
	 * Marks that process finished without an error, including the early returns where no lookup is
	 * needed.
	 */
	private var isSuccess = false

	//서버로 부터 다운로드 성공할 경우 모델로 리턴
	private var dto: ReadInfoDTO? = null

	fun process(): ReadInfoDTO? {

		// Without a network connection no lookup is made and the result is null.
		if (BookPlayer.getInstance().isConnectedNetwork) {
			//이미 다운 받은 상태이냐 체크
			mylibrary = BookPlayer.getInstance().myLibraryManager
			val book = mylibrary!!.getBook(download_id)
			if (book != null) {
				// Type 2 takes its split number and file type from the serial entry for sub_id;
				// types 8 and 9 take all four values from the series entry; every other unlisted
				// type uses the book row.
				when (book.service_type) {
					2 -> {
						//내서재 쪽에서 회차에 대한 정보를 가져온다
						val serial: SerialSplitDTO? = mylibrary!!.getSerial(sub_id)
						if(serial != null) {
							book_num = book.book_num
							split_num = serial.split_num
							file_type = serial.file_type
							member_num = book.user_num
						} else {
							isSuccess = true
							return null
						}
					}
					//읽던 위치를 받지 않는 유형
					3,
					4,
					5,
					11,
					12 -> {
						isSuccess = true
						return null
					}
					8,
					9 -> {
						val series = mylibrary!!.getSeries(sub_id)
						if(series != null) {
							book_num = series.book_num
							split_num = series.split_num
							file_type = series.file_type
							member_num = series.user_num
						} else {
							isSuccess = true
							return null
						}
					}
					else -> {
						book_num = book.book_num
						split_num = book.split_num
						file_type = book.file_type
						member_num = book.user_num
					}
				}

				// Any Throwable from the request or parsing, such as NumberFormatException on num
				// or start_index, ends with a null result.
				try {
					download()
					if (isSuccess) {
						return dto
					}
				} catch (e: Throwable) {
					e.printStackTrace()
					isSuccess = false
				}
			}
		}

		return null
	}

	/**
	 * [다운로드 함수]
	 */
	private fun download() {
		//여기서 에러가 발생시 throw
		var url = "https://www.ebookshop.example/xml/member_book_file_list.asp?"

		// Values are appended without URL encoding, and a null field appears as the text "null".
		url += makeUrlParam()
		url += "&scrapFlag=0"

		//읽을 수 없을 경우 에러 처리
		error_num = findString(get(url))

		// Reached only if get and the parsing returned normally; dto may still be null when no row
		// or num was found.
		isSuccess = true
	}

	/**
	 * [URI param 생성 함수]
	 */
	private fun makeUrlParam(): String {
		// Yields, for example, "member_num=7&book_num=12&split_num=1&file_type=X".
		var url = ""
		url += "member_num=" + member_num
		url += "&book_num=" + book_num
		url += "&split_num=" + split_num
		url += "&file_type=" + file_type
		return url
	}

	/**
	 * [서버로부터 반환되는 문자열 처리 함수]
	 */
	private fun findString(ret: String): String {
		// Evaluates XPath expressions against the returned XML text.
		val reader = XPathReader(ret)
		//XPath 경로에 해당하는 노드를 가져옴
		val find: (path: String) -> Node? = { path -> reader.read(path, XPathConstants.NODE) as Node? }

		if (find("/root") != null) {
			// Only the first row element is read; if /root exists without a row, dto stays null.
			val startValue: Node = find("/root/row") ?: return ""
			val start_attrs = startValue.attributes

			val count: Int = start_attrs.length

			var num: String? = null
			var scrap_data: String? = null
			var start_index: String? = null
			var scrap_title: String? = null
			var file_name: String? = null
			var scrapFlag: String? = null

			// Attributes are matched by exact, case-sensitive name; any other name is skipped.
			for (i in 0 until count) {

				val node: Node = start_attrs.item(i)
				val cmp: (str: String) -> Boolean = { str -> node.nodeType == Node.ATTRIBUTE_NODE && str.equals(node.nodeName) }

				when {
					cmp("num") -> {
						num = node.textContent
					}
					cmp("scrap_date") -> {
						scrap_data = node.textContent
					}
					cmp("start_index") -> {
						start_index = node.textContent
					}
					cmp("end_index") -> {
						node.textContent
					}
					cmp("scrap_title") -> {
						scrap_title = node.textContent
					}
					cmp("file_name") -> {
						file_name = node.textContent
					}
					cmp("scrapFlag") -> {
						scrapFlag = node.textContent
					}
					cmp("pen_color") -> {
						node.textContent
					}
					cmp("memo") -> {
						node.textContent
					}
					cmp("OS_info") -> {
						node.textContent
					}
					cmp("deviceKey") -> {
						node.textContent
					}
					cmp("device_name") -> {
						node.textContent
					}
				}
			}

			// A row without a non-empty num attribute produces no DTO.
			if(num != null && num.isNotEmpty()) {
				dto = ReadInfoDTO()
				dto!!.book_num = this.book_num
				dto!!.split_num = this.split_num
				dto!!.file_type = this.file_type

				// Only "0" through "3" set info_type; any other value leaves the DTO's default.
				if (scrapFlag != null) {
					val str_type = scrapFlag
					when (str_type) {
						"0" -> {
							dto!!.info_type = 0
						}
						"1" -> {
							dto!!.info_type = 1
						}
						"2" -> {
							dto!!.info_type = 2
						}
						"3" -> {
							dto!!.info_type = 3
						}
					}
				}

				dto!!.mark_time = convertISOtime(scrap_data)
				dto!!.content = file_name

				// For audio files start_index is multiplied by 1000, e.g. 42 becomes 42000;
				// otherwise it is stored as is. A missing start_index throws from !!.
				if (FileFormat.isAudio(file_type)) {
					dto!!.mark_position = (start_index!!.toLong()) * 1000
				} else {
					dto!!.mark_position = start_index!!.toLong()
				}

				dto!!.mark_string = scrap_title
				// A non-numeric num throws here, and process catches it.
				dto!!.upload_id = num.toLong()
			}
		}

		return ""
	}
}
