package com.melveto.mylibrary.dto

/**
 * A push message shown as a notification; url is opened on tap, img_url is the large picture.
 */
data class MessageDTO(
    var title: String? = null,
    var content: String? = null,
    var url: String? = null,
    var img_url: String? = null
)
