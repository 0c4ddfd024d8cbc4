/*
 * Exposes a native stream, known only by its Long handle, to the library through RDStream as a
 * read-only source. Each read, seek, size and position call forwards to a private external
 * function. Once the handle is 0 the calls return 0 or do nothing. close releases the native side
 * and sets the handle to 0, so any later call, including a second close, does nothing.
 */
package com.melveto.pdfreader

import com.radaee.comm.RDStream

class PDFStream(
    private var handle: Long
) : RDStream {

    companion object {
        /**
         * These libraries are loaded when the class is initialized, before any external function
         * on it can run.
         */
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("FrameWork2")
            System.loadLibrary("Drm2")
        }
    }

    override fun get_size(): Int {
        if (handle == 0L) return 0
        return getSize(handle)
    }

    override fun writeable(): Boolean {
        return false
    }

    override fun read(data: ByteArray): Int {
        if (handle == 0L) return 0
        return read(handle, data)
    }

    override fun write(data: ByteArray): Int {
        return 0
    }

    override fun seek(pos: Int) {
        if (handle == 0L) return
        seek(handle, pos)
    }

    override fun tell(): Int {
        if (handle == 0L) return 0
        return tell(handle)
    }

    fun close() {
        if (handle == 0L) return
        close(handle)
        handle = 0
    }

    private external fun getSize(handle: Long): Int
    private external fun read(handle: Long, data: ByteArray): Int
    private external fun seek(handle: Long, pos: Int): Boolean
    private external fun tell(handle: Long): Int
    private external fun close(handle: Long)
}
