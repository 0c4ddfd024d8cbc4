package com.melveto.hyoyeon.job

import android.os.Build
import com.melveto.bookplayer.AppEnvironment
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.DeviceCountException
import com.melveto.bookplayer.OrderInformationException
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.ui.BookFileDownloadCallback
import com.melveto.util.CallbackIndicator
import com.melveto.util.Downloader
import com.dsg.openoz.xml.XPathReader
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Node

/**
 * Looks up a book's download info over HTTP through get() from UrlGet, then downloads the cert
 * file and the book file into local folders. Each lookup stores its results in the instance fields
 * below, so one instance should run one download at a time.
 */
class BookFileDownloader(/* 다운로드된 도서 파일이 들어가는 폴더 */
		var bookfileFolder: String, /* expire_code 별 하위 폴더에 도서 파일이 들어가는 폴더 */
		var bookfileFolderI: String, /* 파트 파일 다운로드 시 도서 번호 별 하위 폴더가 들어갈 폴더 */
		var serialFileFolder: String) : UrlGet() {
	private var download_url: String? = null
	private var cert_url: String? = null
	private var error_num: String? = null
	private var user_id: String? = null
	private var expire_date: String? = null

	/**
	 * 도서 파일을 다운로드 한다.
	 * @param dto - 다운 받을 도서 파일 정보
	 * @param device_key - 기기 코드 (Device UUID)
	 * @param downloadCallback - 콜백
	 * @param indicator - 콜백 인디케이터
	 * @return 도서 파일 in local
	 * @throws IOException
	 * @throws DeviceCountException
	 * @throws OrderInformationException */
	@Throws(IOException::class, DeviceCountException::class, OrderInformationException::class)
	fun downloadBookFile(dto: DownloadDTO,
						 device_key: String?,
						 downloadCallback: BookFileDownloadCallback?,
						 indicator: CallbackIndicator?): File? {
		var file: File?
		try {
			val member_num = dto.user_num
			val book_num = dto.book_num
			val split_num = dto.split_num
			val file_type = dto.file_type
			val order_num_tmp = dto.order_num
			// An order number that is absent or empty is sent to the server as "0".
			val order_num = if (order_num_tmp.isNullOrEmpty()) "0" else order_num_tmp
			// 기기 키에서 '-'를 제거한다.
			val device = device_key!!.replace(Regex("-"), "")

			// 도서파일 다운로드 URL 경로 추출.
			val book_file_url = findFileDownloadUrl(member_num,
					book_num,
					split_num,
					order_num,
					device,
					file_type)
			// error_num is filled as a side effect of the lookup above, so this check must come
			// after it. A null error_num also fails this test and is reported as an order error.
			if (error_num != "0") {
				// 고객님께서는 이미 다섯 대의 기기에 해당 콘텐츠를 등록하셨습니다.
				if (error_num == "60416" || error_num == "60053") {
					throw DeviceCountException("현재 ID에 5대의 기기가 모두 등록되어 있습니다.\n다른 기기를 해제한 후 등록하시겠습니까?\n(한 ID당 5개의 기기 등록 가능)",
							member_num,
							user_id)
				}
				throw OrderInformationException("책파일 다운로드가 실패하였습니다.(오류코드:" + error_num + ")\n계속 발생시 오류코드를 1:1 게시판 또는 고객 센터로 알려 주세요.")
			}

			// An empty URL is reported as a missing file only after error_num was "0".
			if (book_file_url.isNullOrEmpty()) {
				throw IOException("책파일이 존재하지 않습니다.")
			}

			// The callback below reads the expire date from the response, so it must be copied
			// onto the DTO first.
			dto.expire_date = expire_date

			// 다운로드 정보를 콜백에 알린다.
			downloadCallback!!.onReceivedDownloadInfo(dto)

			// 인증(cert) 파일을 다운로드한다.
			if (!cert_url.isNullOrEmpty()) {
				val idx = cert_url!!.lastIndexOf(".")
				// The cert is used only when its last dot comes after its last slash. For example,
				// ".../cert/abc.lic" gives ".lic", while ".../v1.2/cert" is skipped.
				if (idx > cert_url!!.lastIndexOf("/") && idx != -1) {
					val ext = cert_url!!.substring(idx)
					// The cert and the book file share the stem book_num + split_num in one folder
					// and differ only by extension.
					file = File(bookfileFolder, book_num + split_num + ext)

					// 다운로드 함
					val downloader = Downloader(cert_url, file, null)
					try {
						downloader.connect()
						// The result of download() is not checked for the cert. Only an exception
						// stops the book download that follows.
						downloader.download()
						downloader.disconnect()
					} finally {
						downloader.disconnect()
					}
				}
			}

			// 도서 파일 다운로드 주소로부터 확장자 분리
			val idx = book_file_url.lastIndexOf(".")
			if (idx == -1) {
				return null
			}

			val ext = book_file_url.substring(idx)
			file = File(bookfileFolder, book_num + split_num + ext)

			/*
			 * 리스너를 사용하지 않을 경우 null을 파라미터로 한다.
			 * disconnect()는 try-finally블럭을 사용해 예외가 발생하더라도 연결이 종료될 수 있도록 한다.
			 */
			if (dto.isDownloaded && dto.isChangedExpireDate) {
				return file
			}
			val downloader = Downloader(book_file_url, file, indicator)

			// The file is returned only when download() reports success, otherwise null. The
			// finally block closes the connection on every path.
			return try {
				downloader.connect()
				if (downloader.download()) file else null
			} finally {
				downloader.disconnect()
			}
		} catch (e: IOException) {
			// The exception is logged and rethrown unchanged. Exceptions that are not IOException
			// pass through without being logged.
			e.printStackTrace()
			throw e
		}
	}

	/**
	 * expire_code 하위 폴더에 도서 파일을 다운로드 한다.
	 * @param dto - 다운 받을 도서 파일 정보
	 * @param device_key - 기기 코드 (Device UUID)
	 * @param downloadCallback - 콜백
	 * @param indicator - 콜백 인디케이터
	 * @return 도서 파일 in local
	 * @throws IOException
	 * @throws DeviceCountException
	 * @throws OrderInformationException */
	@Throws(IOException::class, DeviceCountException::class, OrderInformationException::class)
	fun downloadBookFileI(dto: DownloadDTO,
						  device_key: String?,
						  downloadCallback: BookFileDownloadCallback?,
						  indicator: CallbackIndicator?): File? {
		var file: File?
		try {
			val member_num = dto.user_num
			val expire_code = dto.expire_code
			val file_code = dto.file_code
			val file_type = dto.file_type
			// 기기 키에서 '-'를 제거한다.
			val device = device_key!!.replace(Regex("-"), "")

			// 도서파일 다운로드 URL 경로 추출.
			val book_file_url = findFileDownloadUrlI(member_num,
					expire_code,
					file_code,
					device,
					file_type)
			if (error_num != "0") {
				// 고객님께서는 이미 다섯 대의 기기에 해당 콘텐츠를 등록하셨습니다.
				if (error_num == "60416" || error_num == "60053") {
					throw DeviceCountException("현재 ID에 5대의 기기가 모두 등록되어 있습니다.\n다른 기기를 해제한 후 등록하시겠습니까?\n(한 ID당 5개의 기기 등록 가능)",
							member_num,
							user_id)
				}
				throw OrderInformationException("책파일 다운로드가 실패하였습니다.(오류코드:" + error_num + ")\n계속 발생시 오류코드를 1:1 게시판 또는 고객 센터로 알려 주세요.")
			}

			if (book_file_url.isNullOrEmpty()) {
				throw IOException("책파일이 존재하지 않습니다.")
			}

			dto.expire_date = expire_date

			// 다운로드 정보를 콜백에 알린다.
			downloadCallback!!.onReceivedDownloadInfo(dto)

			// 서브 폴더 생성
			val bookfoleer = File(bookfileFolderI)
			// mkdir creates one level only, so the parent of bookfileFolderI must already exist.
			// The result is not checked.
			if (!bookfoleer.exists()) {
				bookfoleer.mkdir()
			}
			// A null expire_code throws an IOException here, after the callback has already been
			// told about the download.
			val ndir = File(bookfileFolderI, expire_code ?: throw IOException("expire_code is null"))
			if (!ndir.exists()) {
				ndir.mkdir()
			}

			// 인증(cert) 파일을 다운로드한다.
			if (!cert_url.isNullOrEmpty()) {
				val idx = cert_url!!.lastIndexOf(".")
				val idx2 = cert_url!!.lastIndexOf("/")
				if (idx > idx2) {
					val ext = cert_url!!.substring(idx)
					val cert_file_name = cert_url!!.substring(idx2, idx)
					val file_name = cert_file_name + ext
					file = File(ndir, file_name)

					// 다운로드 함
					val downloader = Downloader(cert_url, file, null)
					try {
						downloader.connect()
						downloader.download()
						downloader.disconnect()
					} finally {
						downloader.disconnect()
					}
				}
			}

			// 도서 파일 다운로드 주소로부터 확장자 분리
			val idx = book_file_url.lastIndexOf(".")
			val idx2 = book_file_url.lastIndexOf("/")
			// These variants need both a dot and a slash, because the file is named after the last
			// URL segment rather than the book number.
			if (idx == -1 || idx2 == -1) {
				return null
			}

			val ext = book_file_url.substring(idx)
			val cert_file_name = book_file_url.substring(idx2, idx)
			val file_name = cert_file_name + ext
			// The book file can sit next to the cert in ndir. They collide only if both URLs end
			// in the same segment.
			file = File(ndir, file_name)

			/*
			 * 리스너를 사용하지 않을 경우 null을 파라미터로 한다.
			 * disconnect()는 try-finally블럭을 사용해 예외가 발생하더라도 연결이 종료될 수 있도록 한다.
			 */
			if (dto.isDownloaded && dto.isChangedExpireDate) {
				return file
			}
			val downloader = Downloader(book_file_url, file, indicator)

			return try {
				downloader.connect()
				if (downloader.download()) file else null
			} finally {
				downloader.disconnect()
			}
		} catch (e: IOException) {
			e.printStackTrace()
			throw e
		}
	}

	/**
	 * 시리즈 파일을 다운로드 한다.
	 * @param dto - 시리즈 DTO
	 * @param device_key - 기기 코드 (Device UUID)
	 * @param downloadCallback - 콜백
	 * @param indicator - 콜백 인디케이터
	 * @return 시리즈 파일
	 * @throws IOException
	 * @throws DeviceCountException
	 * @throws OrderInformationException */
	@Throws(IOException::class, DeviceCountException::class, OrderInformationException::class)
	fun downloadSeriesFile(dto: SeriesDTO, device_key: String?, downloadCallback: BookFileDownloadCallback?, indicator: CallbackIndicator?): File? {
		var file: File?
		try {
			val member_num = dto.user_num
			val book_num = dto.book_num
			val volume_num = dto.split_num
			val file_type = dto.file_type
			val order_num_tmp = dto.order_num
			val order_num = if (order_num_tmp.isNullOrEmpty()) "0" else order_num_tmp
			// 기기 키에서 '-'를 제거한다.
			val device = device_key!!.replace(Regex("-"), "")

			// 도서파일 다운로드 URL 경로 추출.
			val book_file_url = findFileDownloadUrl(member_num,
					book_num,
					volume_num,
					order_num,
					device,
					file_type)
			if (error_num != "0") {
				// 고객님께서는 이미 다섯 대의 기기에 해당 콘텐츠를 등록하셨습니다.
				if (error_num == "60416" || error_num == "60053") {
					throw DeviceCountException("현재 ID에 5대의 기기가 모두 등록되어 있습니다.\n다른 기기를 해제한 후 등록하시겠습니까?\n(한 ID당 5개의 기기 등록 가능)",
							member_num,
							user_id)
				}
				throw OrderInformationException("책파일 다운로드가 실패하였습니다.(오류코드:" + error_num + ")\n계속 발생시 오류코드를 1:1 게시판 또는 고객 센터로 알려 주세요.")
			}

			if (book_file_url.isNullOrEmpty()) {
				throw IOException("책파일이 존재하지 않습니다.")
			}

			dto.expire_date = expire_date

			// 다운로드 정보를 콜백에 알린다.
			downloadCallback!!.onReceivedDownloadInfo(dto)

			// 시리즈 인증(cert) 파일을 다운로드한다.
			if (!cert_url.isNullOrEmpty()) {
				val idx = cert_url!!.lastIndexOf(".")
				if (idx > cert_url!!.lastIndexOf("/") && idx != -1) {
					val ext = cert_url!!.substring(idx)
					file = File(bookfileFolder, book_num + volume_num + ext)

					// 다운로드 함
					val downloader = Downloader(cert_url, file, null)
					try {
						downloader.connect()
						downloader.download()
						downloader.disconnect()
					} finally {
						downloader.disconnect()
					}
				}
			}

			// 시리즈 파일 다운로드 주소로부터 확장자 분리
			val idx = book_file_url.lastIndexOf(".")
			if (idx == -1) {
				return null
			}

			val ext = book_file_url.substring(idx)
			file = File(bookfileFolder, book_num + volume_num + ext)

			/*
			 * 리스너를 사용하지 않을 경우 null을 파라미터로 한다.
			 * disconnect()는 try-finally블럭을 사용해 예외가 발생하더라도 연결이 종료될 수 있도록 한다.
			 */
			if (dto.isDownloaded && dto.isChangedExpireDate!!) {
				return file
			}
			val downloader = Downloader(book_file_url, file, indicator)

			return try {
				downloader.connect()
				if (downloader.download()) file else null
			} finally {
				downloader.disconnect()
			}
		} catch (e: IOException) {
			e.printStackTrace()
			throw e
		}
	}

	/**
	 * expire_code 하위 폴더에 시리즈 도서 파일을 다운로드 한다.
	 * @param dto - 다운 받을 도서 파일 정보
	 * @param device_key - 기기 코드 (Device UUID)
	 * @param downloadCallback - 콜백
	 * @param indicator - 콜백 인디케이터
	 * @return 도서 파일 in local
	 * @throws IOException
	 * @throws DeviceCountException
	 * @throws OrderInformationException */
	@Throws(IOException::class, DeviceCountException::class, OrderInformationException::class)
	fun downloadSeriesFileI(dto: SeriesDTO, device_key: String?, downloadCallback: BookFileDownloadCallback?, indicator: CallbackIndicator?): File? {
		var file: File?
		try {
			val member_num = dto.user_num
			val expire_code = dto.expire_code
			val file_code = dto.file_code
			val file_type = dto.file_type
			// 기기 키에서 '-'를 제거한다.
			val device = device_key!!.replace(Regex("-"), "")

			// 도서파일 다운로드 URL 경로 추출.
			val book_file_url = findFileDownloadUrlI(member_num,
					expire_code,
					file_code,
					device,
					file_type)
			if (error_num != "0") {
				// 고객님께서는 이미 다섯 대의 기기에 해당 콘텐츠를 등록하셨습니다.
				if (error_num == "60416" || error_num == "60053") {
					throw DeviceCountException("현재 ID에 5대의 기기가 모두 등록되어 있습니다.\n다른 기기를 해제한 후 등록하시겠습니까?\n(한 ID당 5개의 기기 등록 가능)",
							member_num,
							user_id)
				}
				throw OrderInformationException("책파일 다운로드가 실패하였습니다.(오류코드:" + error_num + ")\n계속 발생시 오류코드를 1:1 게시판 또는 고객 센터로 알려 주세요.")
			}

			if (book_file_url.isNullOrEmpty()) {
				throw IOException("책파일이 존재하지 않습니다.")
			}

			dto.expire_date = expire_date

			// 다운로드 정보를 콜백에 알린다.
			downloadCallback!!.onReceivedDownloadInfo(dto)

			// 서브 폴더 생성
			var ndir = File(bookfileFolderI)
			if (!ndir.exists()) {
				ndir.mkdir()
			}
			ndir = File(bookfileFolderI, expire_code ?: throw IOException("expire_code is null"))
			if (!ndir.exists()) {
				ndir.mkdir()
			}
			var cert_file_name: String
			var file_name: String

			// 인증(cert) 파일을 다운로드한다.
			if (!cert_url.isNullOrEmpty()) {
				val idx = cert_url!!.lastIndexOf(".")
				val idx2 = cert_url!!.lastIndexOf("/")
				if (idx > idx2 && idx != -1) {
					val ext = cert_url!!.substring(idx)
					cert_file_name = cert_url!!.substring(idx2, idx)
					file_name = cert_file_name + ext
					file = File(ndir, file_name)

					// 다운로드 함
					val downloader = Downloader(cert_url, file, null)
					try {
						downloader.connect()
						downloader.download()
						downloader.disconnect()
					} finally {
						downloader.disconnect()
					}
				}
			}

			// 도서 파일 다운로드 주소로부터 확장자 분리
			val idx = book_file_url.lastIndexOf(".")
			val idx2 = book_file_url.lastIndexOf("/")
			if (idx == -1 || idx2 == -1) {
				return null
			}

			val ext = book_file_url.substring(idx)
			cert_file_name = book_file_url.substring(idx2, idx)
			file_name = cert_file_name + ext
			file = File(ndir, file_name)

			/*
			 * 리스너를 사용하지 않을 경우 null을 파라미터로 한다.
			 * disconnect()는 try-finally블럭을 사용해 예외가 발생하더라도 연결이 종료될 수 있도록 한다.
			 */
			if (dto.isDownloaded && dto.isChangedExpireDate!!) {
				return file
			}
			val downloader = Downloader(book_file_url, file, indicator)

			return try {
				downloader.connect()
				if (downloader.download()) file else null
			} finally {
				downloader.disconnect()
			}
		} catch (e: IOException) {
			e.printStackTrace()
			throw e
		}
	}

	/**
	 * 파트 파일 (시리즈)을 다운로드 한다.
	 * @param dto - 시리즈 정보
	 * @param seDTO - 파트 파일 정보
	 * @param device_key - 기기 코드 (Device UUID)
	 * @param downloadCallback - 콜백
	 * @param indicator - 콜백 인디케이터
	 * @return 파트 파일 (시리즈)
	 * @throws IOException
	 * @throws DeviceCountException
	 * @throws OrderInformationException */
	@Throws(IOException::class, DeviceCountException::class, OrderInformationException::class)
	fun downloadSerialFile(dto: DownloadDTO, seDTO: SerialSplitDTO, device_key: String?, downloadCallback: BookFileDownloadCallback?, indicator: CallbackIndicator?): File? {
		var file: File?
		try {
			val member_num = dto.user_num
			val book_num = dto.book_num
			val split_num = seDTO.split_num
			val file_type = seDTO.file_type
			val order_num_tmp = dto.order_num
			val order_num = if (order_num_tmp.isNullOrEmpty()) "0" else order_num_tmp
			// 기기 키에서 '-'를 제거한다.
			val device = device_key!!.replace(Regex("-"), "")

			// 파트 파일 다운로드 URL 경로 추출.
			val book_file_url = findSerialFileDownloadUrl(member_num,
					book_num,
					split_num,
					file_type,
					order_num,
					device)
			if (error_num != "0") {
				// 고객님께서는 이미 다섯 대의 기기에 해당 콘텐츠를 등록하셨습니다.
				if (error_num == "60416" || error_num == "60053") {
					throw DeviceCountException("현재 ID에 5대의 기기가 모두 등록되어 있습니다.\n다른 기기를 해제한 후 등록하시겠습니까?\n(한 ID당 5개의 기기 등록 가능)",
							member_num,
							user_id)
				}
				throw OrderInformationException("책파일 다운로드가 실패하였습니다.(오류코드:" + error_num + ")\n계속 발생시 오류코드를 1:1 게시판 또는 고객 센터로 알려 주세요.")
			}

			if (book_file_url.isNullOrEmpty()) {
				throw IOException("책파일이 존재하지 않습니다.")
			}

			// For part files, the expire date and the callback go to seDTO, not to the series DTO.
			seDTO.expire_date = expire_date

			// 다운로드 정보를 콜백에 알린다.
			downloadCallback!!.onReceivedDownloadInfo(seDTO)

			// 서브 폴더 생성
			var file_name: String
			// Part files go under serialFileFolder/book_num, and book_num must not be null here.
			val dirfile = File(serialFileFolder, book_num!!)
			if (!dirfile.exists()) {
				dirfile.mkdir()
			}

			// 인증(cert) 파일을 다운로드한다.
			if (!cert_url.isNullOrEmpty()) {
				val idx = cert_url!!.lastIndexOf(".")
				if (idx > cert_url!!.lastIndexOf("/") && idx != -1) {
					val ext = cert_url!!.substring(idx)
					// The cert and the part file share the stem book_num + split_num and differ
					// only by extension.
					file_name = book_num + split_num + ext
					file = File(dirfile, file_name)

					// 다운로드 함
					val downloader = Downloader(cert_url, file, null)
					try {
						downloader.connect()
						downloader.download()
						downloader.disconnect()
					} finally {
						downloader.disconnect()
					}
				}
			}

			// 시리즈 파일 다운로드 주소로부터 확장자 분리
			val idx = book_file_url.lastIndexOf(".")
			if (idx == -1) {
				return null
			}

			val ext = book_file_url.substring(idx)
			file_name = book_num + split_num + ext
			file = File(dirfile, file_name)

			/*
			 * 리스너를 사용하지 않을 경우 null을 파라미터로 한다.
			 * disconnect()는 try-finally블럭을 사용해 예외가 발생하더라도 연결이 종료될 수 있도록 한다.
			 */
			if (seDTO.isDownloaded && seDTO.isChangedExpireDate!!) {
				return file
			}
			val downloader = Downloader(book_file_url, file, indicator)

			return try {
				downloader.connect()
				if (downloader.download()) file else null
			} finally {
				downloader.disconnect()
			}
		} catch (e: IOException) {
			e.printStackTrace()
			throw e
		}
	}

	/**
	 * 도서의 미리보기 파일을 다운로드 한다.
	 * @param book_num - 도서 번호
	 * @param split_num - 권 번호
	 * @param preview_url - 미리보기 파일 URL
	 * @param indicator - 콜백 인디케이터
	 * @return 미리보기 파일
	 * @throws IOException */
	@Throws(IOException::class)
	fun downloadPreviewFile(book_num: String?, split_num: String?, preview_url: String?, indicator: CallbackIndicator?): File? {
		var preview_url = preview_url
		// The server is asked for the preview URL only when the caller passes none. An empty
		// answer ends in an IOException.
		if (preview_url.isNullOrEmpty()) {
			preview_url = findPreviewUrl(book_num)
		}
		if (preview_url.isNullOrEmpty()) {
			throw IOException("책파일이 존재하지 않습니다.")
		}

		val idx = preview_url.lastIndexOf(".")
		// A URL without a dot returns null and downloads nothing.
		if (idx != -1) {
			val ext = preview_url.substring(idx)
			val previewFile = File(bookfileFolder, book_num + split_num + ext)
			var downloader: Downloader? = null

			try {
				downloader = Downloader(preview_url, previewFile, indicator)
				downloader.connect()
				downloader.download()
			} catch (e: IOException) {
				e.printStackTrace()
				throw e
			} finally {
				downloader?.disconnect()
			}
			// The file is returned even when download() reports false. Only an exception marks a
			// failed download.
			return previewFile
		}

		return null
	}

	/**
	 * B2B 도서 파일을 다운로드 한다.
	 * @param book_num - 도서 번호
	 * @param split_num - 권 번호
	 * @param isDownloaded - 도서 다운로드 여부
	 * @param user_num - 회원 번호
	 * @param license_path - 라이선스 파일 경로
	 * @param contents_path - 콘텐츠 파일 경로
	 * @param indicator - 콜백 인디케이터
	 * @return B2B 도서 파일 in local
	 * @throws IOException */
	@Throws(IOException::class)
	fun downloadB2bFile(book_num: String?, split_num: String?, isDownloaded: Boolean, user_num: String?, license_path: String?, contents_path: String?, indicator: CallbackIndicator?): File? {
		var file: File?
		if (book_num == null || book_num.length != 9) {
			throw IOException("book_num argument error.")
		}

		// Libraries listed in LIBRARYS_HAS_ADDITIONAL_DOWNLOAD may pass null paths. All others
		// must pass both.
		if (!BookPlayer.checkValueInArray(BookPlayer.LIBRARYS_HAS_ADDITIONAL_DOWNLOAD, user_num)) {
			if (license_path == null || contents_path == null) {
				throw IOException("license_path is null or contents_path is null")
			}
		}

		try {
			// 라이선스 파일 다운로드.
			if (!license_path.isNullOrEmpty()) {
				val idx = license_path.lastIndexOf(".")
				if (idx > license_path.lastIndexOf("/") && idx != -1) {
					val ext = license_path.substring(idx)
					file = File(bookfileFolder, book_num + split_num + ext)

					// 다운로드 함
					val downloader = Downloader(license_path, file, null)
					try {
						downloader.connect()
						downloader.download()
						downloader.disconnect()
					} finally {
						downloader.disconnect()
					}
				}
			}

			// 도서 파일 다운로드 주소로부터 확장자 분리
			val idx = (contents_path ?: throw IOException("contents_path is null")).lastIndexOf(".")
			if (idx == -1) {
				return null
			}

			val ext = contents_path.substring(idx)
			file = File(bookfileFolder, book_num + split_num + ext)

			/*
			 * 리스너를 사용하지 않을 경우 null을 파라미터로 한다.
			 * disconnect()는 try-finally블럭을 사용해 예외가 발생하더라도 연결이 종료될 수 있도록 한다.
			 */
			if (isDownloaded) {
				return file
			}
			val downloader = Downloader(contents_path, file, indicator)

			return try {
				downloader.connect()
				if (downloader.download()) file else null
			} finally {
				downloader.disconnect()
			}
		} catch (e: IOException) {
			e.printStackTrace()
			throw e
		}
	}

	/**
	 * 듣기 파일을 다운로드 한다.
	 * @param book_num - 도서 번호
	 * @param split_num - 권 번호
	 * @param preListen_url - 듣기 파일 URL
	 * @param indicator - 콜백 인디케이터
	 * @return 듣기 파일
	 * @throws IOException */
	@Throws(IOException::class)
	fun downloadPreListenFile(book_num: String?, split_num: String?, preListen_url: String?, indicator: CallbackIndicator?): File? {
		var preListen_url = preListen_url
		if (preListen_url.isNullOrEmpty()) {
			preListen_url = findPreListenUrl(book_num)
		}
		if (preListen_url.isNullOrEmpty()) {
			throw IOException("책파일이 존재하지 않습니다.")
		}

		val idx = preListen_url.lastIndexOf(".")
		if (idx != -1) {
			val ext = preListen_url.substring(idx)
			val preListenFile = File(bookfileFolder, book_num + split_num + ext)
			var downloader: Downloader? = null

			try {
				downloader = Downloader(preListen_url, preListenFile, indicator)
				downloader.connect()
				downloader.download()
			} catch (e: IOException) {
				e.printStackTrace()
				throw e
			} finally {
				downloader?.disconnect()
			}
			return preListenFile
		}

		return null
	}

	/**
	 * 파트 파일 URL을 파싱한다.
	 * @param member_num - 회원 번호
	 * @param serial_num - 도서 번호
	 * @param split_num - 파트 번호
	 * @param file_type - 파일 타입
	 * @param order_num - 주문 번호
	 * @param device_key - 기기 코드 (Device UUID)
	 * @return 파트 파일 URL
	 * @throws IOException */
	@Throws(IOException::class)
	private fun findSerialFileDownloadUrl(member_num: String?, serial_num: String?, split_num: String?, file_type: String?, order_num: String?, device_key: String?): String? {
		var url = AppEnvironment.SERIAL_CERTIFICATE_PAGE
		// The parameters are joined with "&" when the base page already carries a query, and with
		// "?" otherwise.
		url += if (url.indexOf('?') > -1) "&" else "?"
		// Only the device model is URL-encoded, and the other values are inserted as they are.
		// This page takes "devicename" in lower case, while the book pages take "deviceName".
		url = url + "member_num=" + member_num +
				"&serial_num=" + serial_num +
				"&split_num=" + split_num +
				"&file_type=" + file_type +
				"&order_num=" + order_num +
				"&devicekey=" + device_key +
				"&devicename=" + URLEncoder.encode(Build.MODEL, "utf-8") + "&bcdmm=2"

		// Parsing failures and other non-IO exceptions are rethrown as IOException carrying the
		// same message, so callers handle a single type.
		try {
			val xml = get(url)
			return findString(xml)
		} catch (e: IOException) {
			throw e
		} catch (e: Exception) {
			throw IOException(e.message)
		}

	}

	/**
	 * 에러 넘버를 찾는다.
	 * @param ret - 결과
	 * @return 에러 넘버
	 * @throws IOException */
	@Throws(IOException::class)
	private fun findErrorNum(ret: String): String? {
		// This returns the first error_num attribute of /root/row. It returns null when /root, the
		// row or the attribute is missing.
		val reader = XPathReader(ret)

		// The cast to Node? gives null when the path matches nothing.
		val getNode = { path: String -> reader.read(path, XPathConstants.NODE) as Node? }
		if (getNode("/root") != null) {
			val row = getNode("/root/row")
			if (row != null) {
				val attrs = row.attributes
				for (i in 0 until attrs.length) {
					val attr = attrs.item(i)
					fun compare(s: String): Boolean {
						return attr.nodeType == Node.ATTRIBUTE_NODE && s == attr.nodeName
					}

					if (compare("error_num")) {
						return attr.textContent
					}
				}
			}
		}
		return null
	}

	/**
	 * 도서파일 다운로드 URL을 구한다.
	 * @param member_num - 회원번호
	 * @param book_num - 도서번호
	 * @param split_num - 컨텐츠번호
	 * @param order_num - 주문번호, 없으면 '0'이다.
	 * @param device_key - '-'를 제거한 Device UUID
	 * @param file_type - File Type
	 * @return download url
	 * @throws IOException */
	@Throws(IOException::class)
	private fun findFileDownloadUrl(member_num: String?, book_num: String?, split_num: String?, order_num: String?, device_key: String?, file_type: String?): String? {
		var url = AppEnvironment.BOOKFILE_CERTIFICATE_PAGE
		url += if (url.indexOf('?') > -1) "&" else "?"
		url = url + "member_num=" + member_num +
				"&book_num=" + book_num +
				"&split_num=" + split_num +
				"&order_num=" + order_num +
				"&devicekey=" + device_key +
				"&deviceName=" + URLEncoder.encode(Build.MODEL, "utf-8") +
				"&file_type=" + file_type + "&bcdmm=2"

		try {
			val xml = get(url)
			return findString(xml)
		} catch (e: IOException) {
			throw e
		} catch (e: Exception) {
			throw IOException(e.message)
		}

	}

	/**
	 * expire_code와 file_code로 도서파일 다운로드 URL을 구한다.
	 * @param member_num - 회원번호
	 * @param expire_code - 만료 코드
	 * @param file_code - 파일 코드
	 * @param device_key - '-'를 제거한 Device UUID
	 * @param file_type - File Type
	 * @return download url
	 * @throws IOException */
	@Throws(IOException::class)
	private fun findFileDownloadUrlI(member_num: String?, expire_code: String?, file_code: String?, device_key: String?, file_type: String?): String? {
		var url = AppEnvironment.BOOKFILE_CERTIFICATE_I_PAGE
		url += if (url.indexOf('?') > -1) "&" else "?"
		url = url + "member_num=" + member_num +
				"&expire_code=" + expire_code +
				"&file_code=" + file_code +
				"&devicekey=" + device_key +
				"&deviceName=" + URLEncoder.encode(Build.MODEL, "utf-8") +
				"&file_type=" + file_type + "&bcdmm=2"

		try {
			val xml = get(url)
			return findString(xml)
		} catch (e: IOException) {
			throw e
		} catch (e: Exception) {
			throw IOException(e.message)
		}

	}

	/**
	 * 결과 문자를 찾는다.
	 * @param ret - 결과
	 * @return download_url
	 * @throws IOException */
	@Throws(IOException::class)
	private fun findString(ret: String): String? {
		download_url = null
		cert_url = null
		error_num = null
		user_id = null
		expire_date = null
		val reader = XPathReader(ret)

		val getNode = { path: String -> reader.read(path, XPathConstants.NODE) as Node? }
		if (getNode("/root") != null) {
			val row = getNode("/root/row")
			if (row != null) {
				val attrs = row.attributes
				for (i in 0 until attrs.length) {
					val attr = attrs.item(i)
					fun compare(s: String): Boolean {
						return attr.nodeType == Node.ATTRIBUTE_NODE && s == attr.nodeName
					}

					// Each field is set only when its attribute is present. A field missing from
					// this response stays null.
					if (compare("download_url")) {
						download_url = attr.textContent
					} else if (compare("cert_url")) {
						cert_url = attr.textContent
					} else if (compare("error_num")) {
						error_num = attr.textContent
					} else if (compare("user_id")) {
						user_id = attr.textContent
					} else if (compare("expire_date")) {
						expire_date = attr.textContent
					}
				}
			}
		}
		// This returns the field, which is null when this response has no download_url.
		return download_url
	}

	/**
	 * 서비스 미리보기 URL을 구한다.
	 * @param book_num - 도서 번호
	 * @return 서비스 미리보기 URL
	 * @throws IOException */
	@Throws(IOException::class)
	private fun findPreviewUrl(book_num: String?): String? {
		// book_num is appended without encoding.
		val url = "https://www.ebookstore.example/xml/b2b_preview_check.asp?book_num=" + book_num

		try {
			val xml = get(url)

			return findPreviewString(xml)
		} catch (e: IOException) {
			throw e
		} catch (e: Exception) {
			throw IOException(e.message)
		}

	}

	/**
	 * 미리보기 문자를 찾는다.
	 * @param ret - 결과
	 * @return 미리보기 문자
	 * @throws IOException */
	@Throws(IOException::class)
	private fun findPreviewString(ret: String): String? {
		val reader = XPathReader(ret)

		val getNode = { path: String -> reader.read(path, XPathConstants.NODE) as Node? }
		if (getNode("/root") != null) {
			val row = getNode("/root/row")
			if (row != null) {
				val attrs = row.attributes
				var preview_yn = ""
				var download_url = ""
				for (i in 0 until attrs.length) {
					val attr = attrs.item(i)
					fun compare(s: String): Boolean {
						return attr.nodeType == Node.ATTRIBUTE_NODE && s == attr.nodeName
					}

					if (compare("preview_yn")) {
						preview_yn = attr.textContent
					} else if (compare("url")) {
						download_url = attr.textContent
					}

					// The check runs inside the loop, so the URL is returned as soon as both
					// attributes have been seen, in either order. If preview_yn is anything but
					// "Y", the result is null.
					if (preview_yn.isNotEmpty() && download_url.isNotEmpty() && "Y" == preview_yn) {
						return download_url
					}
				}
			}
		}
		return null
	}

	/**
	 * 듣기 URL을 체크한다.
	 * @param book_num - 도서 번호
	 * @return 듣기 URL
	 * @throws IOException */
	@Throws(IOException::class)
	private fun findPreListenUrl(book_num: String?): String? {
		val url = "https://www.ebookstore.example/xml/prelisten_url_check.asp?book_num=" + book_num

		try {
			val xml = get(url)

			return findPreListenString(xml)
		} catch (e: IOException) {
			throw e
		} catch (e: Exception) {
			throw IOException(e.message)
		}

	}

	/**
	 * 듣기 문자를 찾는다.
	 * @param ret - 결과
	 * @return 듣기 문자
	 * @throws IOException */
	@Throws(IOException::class)
	private fun findPreListenString(ret: String): String? {
		val reader = XPathReader(ret)

		val getNode = { path: String -> reader.read(path, XPathConstants.NODE) as Node? }
		if (getNode("/root") != null) {
			val row = getNode("/root/row")
			if (row != null) {
				val attrs = row.attributes
				// The pre-listen response uses the same preview_yn and url attributes as the
				// preview response.
				var preview_yn = ""
				var download_url = ""
				for (i in 0 until attrs.length) {
					val attr = attrs.item(i)
					fun compare(s: String): Boolean {
						return attr.nodeType == Node.ATTRIBUTE_NODE && s == attr.nodeName
					}

					if (compare("preview_yn")) {
						preview_yn = attr.textContent
					} else if (compare("url")) {
						download_url = attr.textContent
					}

					// This returns as soon as preview_yn is "Y" and url is non-empty, whatever
					// order the attributes come in.
					if (preview_yn.isNotEmpty() && download_url.isNotEmpty() && "Y" == preview_yn) {
						return download_url
					}
				}
			}
		}
		return null
	}
}
