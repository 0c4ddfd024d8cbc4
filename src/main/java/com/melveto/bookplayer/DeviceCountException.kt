package com.melveto.bookplayer

/**
 * The member's account already has the most devices the store allows for a file; carries what
 * the device-management page needs.
 */
class DeviceCountException(message: String?, private val memberNum: String?, private val userId: String?) : Exception(message) {
    fun memberNum(): String? = memberNum

    fun userId(): String? = userId
}
