/*
 * Fetches text or response headers from server pages over HttpURLConnection, by GET or by a POST
 * that sends the query string as the body. Each public entry point follows the same path: open a
 * connection with connect or connectPost, read the body or headers, and call disconnect in a
 * finally block. On failure the error stream is read to its end and closed, and the error is
 * rethrown as an IOException. The url and conn fields hold the one live connection, so an instance
 * handles one request at a time.
 */
package com.melveto.hyoyeon.job

import android.net.Uri
import com.melveto.bookplayer.AppEnvironment
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

/**
* [웹 데이터 액세스 클래스]
*/
open class UrlGet {
	/**
	 * Set by connect or connectPost; conn is cleared by disconnect after every request, so it is
	 * null between calls.
	 */
	private var url: URL? = null
	private var conn: HttpURLConnection? = null
	/**
	 * Connect timeout in milliseconds. Only the connect timeout is set; reads use the connection's
	 * default.
	 */
	private val timeoutValue = 3000

	/**
	 * [URL을 읽어서 문자열을 반환]
	 * @param page URL 페이지
	 * @return 읽은 문자열
	 * @throws IOException
	 */
	protected open operator fun get(page: String): String {
		// findString must run before the finally block, because disconnect closes the stream it
		// reads from.
		try {
			connect(page)
			return findString()
		} catch (e: IOException) {
			if (conn != null) {
				// Reads the error body to its end and closes it before the exception is passed on;
				// a failure while doing so is ignored so the original exception still surfaces.
				val errorStream = conn!!.errorStream
				if (errorStream != null) {
					try {
						val bytes = ByteArray(1024)
						while (errorStream.read(bytes) > 0);
						errorStream.close()
					} catch (ignored: Exception) {
					}
				}
			}
			throw e
		} catch (e: Exception) {
			// Any other exception, such as a RuntimeException from the !! operators, is handled
			// the same way.
			if (conn != null) {
				val errorStream = conn!!.errorStream
				if (errorStream != null) {
					try {
						val bytes = ByteArray(1024)
						while (errorStream.read(bytes) > 0);
						errorStream.close()
					} catch (ignored: Exception) {
					}
				}
			}
			// Rewrapped so callers only ever see IOException, carrying just the message of the
			// original exception.
			throw IOException(e.message)
		} finally {
			disconnect()
		}
	}

	/**
	 * Same flow as get, but the request goes through connectPost.
	 */
	protected fun post(page: String): String {
		try {
			connectPost(page)
			return findString()
		} catch (e: IOException) {
			if (conn != null) {
				val errorStream = conn!!.errorStream
				if (errorStream != null) {
					try {
						val bytes = ByteArray(1024)
						while (errorStream.read(bytes) > 0);
						errorStream.close()
					} catch (ignored: Exception) {
					}
				}
			}
			throw e
		} catch (e: Exception) {
			if (conn != null) {
				val errorStream = conn!!.errorStream
				if (errorStream != null) {
					try {
						val bytes = ByteArray(1024)
						while (errorStream.read(bytes) > 0);
						errorStream.close()
					} catch (ignored: Exception) {
					}
				}
			}
			throw IOException(e.message)
		} finally {
			disconnect()
		}
	}

	/**
	 * [URL을 읽어서 Header 의 Map을 반환]
	 * @param page URL 페이지
	 * @return HTTP Header Map
	 * @throws IOException
	 */
	protected fun readResponse(page: String): Map<String, List<String>> {
		try {
			connect(page)
			// The header map is read while the connection is still open; disconnect runs
			// afterwards in finally.
			return conn!!.headerFields
		} catch (e: IOException) {
			if (conn != null) {
				val errorStream = conn!!.errorStream
				if (errorStream != null) {
					try {
						val bytes = ByteArray(1024)
						while (errorStream.read(bytes) > 0);
						errorStream.close()
					} catch (ignored: Exception) {
					}
				}
			}
			throw e
		} catch (e: Exception) {
			if (conn != null) {
				val errorStream = conn!!.errorStream
				if (errorStream != null) {
					try {
						val bytes = ByteArray(1024)
						while (errorStream.read(bytes) > 0);
						errorStream.close()
					} catch (ignored: Exception) {
					}
				}
			}
			throw IOException(e.message)
		} finally {
			disconnect()
		}
	}

	/**
	 * [URL을 읽어서 key에 해당하는 value를 반환]
	 * @param page URL 페이지
	 * @param key HTTP Header Key
	 * @return HTTP Header value
	 * @throws IOException
	 */
	protected fun readResponse(page: String, key: String?): String? {
		try {
			connect(page)
			// getHeaderField returns null when the key is absent, which is passed straight back to
			// the caller.
			return conn!!.getHeaderField(key)
		} catch (e: IOException) {
			if (conn != null) {
				val errorStream = conn!!.errorStream
				if (errorStream != null) {
					try {
						val bytes = ByteArray(1024)
						while (errorStream.read(bytes) > 0);
						errorStream.close()
					} catch (ignored: Exception) {
					}
				}
			}
			throw e
		} catch (e: Exception) {
			if (conn != null) {
				val errorStream = conn!!.errorStream
				if (errorStream != null) {
					try {
						val bytes = ByteArray(1024)
						while (errorStream.read(bytes) > 0);
						errorStream.close()
					} catch (ignored: Exception) {
					}
				}
			}
			throw IOException(e.message)
		} finally {
			disconnect()
		}
	}

	/**
	 * [URL 주소로 접속 연결]
	 * @param page URL 페이지
	 * @throws MalformedURLException
	 * @throws ProtocolException
	 * @throws IOException
	 */
	@Throws(MalformedURLException::class, ProtocolException::class, IOException::class)
	private fun connect(page: String) {
		// The page is first passed through AppEnvironment.serverUrl to build the final address.
		url = URL(AppEnvironment.serverUrl(page))
		conn = url!!.openConnection() as HttpURLConnection
		conn!!.connectTimeout = timeoutValue
		conn!!.useCaches = false
		conn!!.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
		conn!!.requestMethod = "GET"
		// Reading responseCode is what sends the request and waits for the status line.
		when (conn!!.responseCode) {
			HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER -> {
				// A 301, 302 or 303 is followed by connecting again to the Location header; that
				// target also goes through serverUrl, and the redirected request is again a GET.
				val location = conn!!.getHeaderField("Location")
				disconnect()
				connect(location!!)
				return
			}
		}
		if (conn!!.responseCode >= 400) {
			throw IOException(url!!.toString() + " Call Error:" + conn!!.responseCode)
		}
	}

	/**
	 * [URL 주소로 접속 연결 (POST방식) ]
	 * @param page URL 페이지
	 * @throws MalformedURLException
	 * @throws ProtocolException
	 * @throws IOException
	 */
	@Throws(MalformedURLException::class, ProtocolException::class, IOException::class)
	private fun connectPost(original: String) {
		val page = AppEnvironment.serverUrl(original)
		val uri = Uri.parse(page)
		val url = uri.scheme + "://" + uri.encodedAuthority + uri.encodedPath
		val params = uri.encodedQuery ?: ""
		this.url = URL(url)
		conn = this.url!!.openConnection() as HttpURLConnection
		conn!!.connectTimeout = timeoutValue
		conn!!.useCaches = false
		conn!!.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
		conn!!.doOutput = true
		conn!!.requestMethod = "POST"
		// The body must be written and closed before responseCode is read, since reading the
		// status completes the request.
		val outputStream = conn!!.outputStream
		val outputStreamWriter = OutputStreamWriter(outputStream)
		outputStreamWriter.write(params)
		outputStreamWriter.flush()
		outputStreamWriter.close()
		when (conn!!.responseCode) {
			HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER -> {
				val urlLocation = conn!!.getHeaderField("Location")
				disconnect()
				// On a redirect the query of the Location URL is POSTed to its path.
				connectPost(urlLocation!!)
				return
			}
		}
		if (conn!!.responseCode >= 400) {
			throw IOException(this.url!!.toString() + " Call Error:" + conn!!.responseCode)
		}
	}

	/**
	 * [접속 연결 끊기]
	 */
	private fun disconnect() {
		// Guarded because both the error paths and finally may reach here, and conn may already be
		// null.
		if (conn != null) {
			conn!!.disconnect()
			conn = null
		}
	}

	/**
	 * [웹에서 읽은 데이터를 문자열로 변환]
	 * @return 읽은 웹 데이터
	 * @throws IOException
	 */
	@Throws(IOException::class)
	private fun findString(): String {
		var br: InputStreamReader? = null
		try {
			// Decoded with the platform default charset and buffered in 2048-char chunks until
			// read returns -1.
			br = InputStreamReader(BufferedInputStream(conn!!.inputStream))
			val buffer = StringBuffer()
			val cbuf = CharArray(2048)
			var length: Int
			while (br.read(cbuf).also { length = it } != -1) {
				buffer.append(String(cbuf, 0, length))
			}
			br.close()
			return buffer.toString()
		} finally {
			br?.close()
		}
	}
}
