package com.melveto.mylibrary.dto

/**
 * An app notice read from the notice server.
 */
data class NoticeDTO(
    var id: Long = 0L,
    var os: String? = null,
    var os_version: String? = null,
    var app_name: String? = null,
    var app_version: String? = null,
    var version_int: Int = 0,
    var begin_date: String? = null,
    var end_date: String? = null,
    var title: String? = null,
    var message: String? = null,
    var url: String? = null
)
