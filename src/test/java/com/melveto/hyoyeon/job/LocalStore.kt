package com.melveto.hyoyeon.job

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A loopback HTTP server for tests, set as the app's server ("melveto.server"): a request for
 * https://HOST/PATH arrives as /HOST/PATH. Answers the bodies put in [pages] (404 otherwise) and
 * records each request's path and query.
 */
class LocalStore : AutoCloseable {
    val pages = HashMap<String, ByteArray>()
    val requests = ArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val previous: String? = System.getProperty("melveto.server")

    init {
        server.createContext("/") { ex ->
            requests.add(ex.requestURI.toString())
            val body = pages[ex.requestURI.path]
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        server.start()
        System.setProperty("melveto.server", "http://localhost:" + server.address.port)
    }

    fun page(path: String, text: String) {
        pages[path] = text.toByteArray(Charsets.UTF_8)
    }

    override fun close() {
        if (previous == null) System.clearProperty("melveto.server") else System.setProperty("melveto.server", previous)
        server.stop(0)
    }
}
