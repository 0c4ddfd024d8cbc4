package com.melveto.mylibrary.dto

/**
 * A user shelf (책장). The default shelf "기본책장" has id 0 and no row.
 */
data class BookshelfDTO(
    var id: Long = 0L,
    var name: String? = null,
    var sort: Int = 0   // 표시 순서
)
