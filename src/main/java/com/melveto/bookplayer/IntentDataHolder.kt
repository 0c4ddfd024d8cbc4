package com.melveto.bookplayer

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps objects too large for an Intent in memory; only the key travels in the Intent.
 */
object IntentDataHolder {
    private val holder = ConcurrentHashMap<String, Any>()

    @JvmStatic
    fun setDataHolder(obj: Any?): String {
        val key = UUID.randomUUID().toString()
        if (obj != null) {
            holder[key] = obj
        }
        return key
    }

    @JvmStatic
    fun getDataHolder(key: String?): Any? {
        return if (key == null) null else holder[key]
    }
}
