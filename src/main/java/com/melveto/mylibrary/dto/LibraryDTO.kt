package com.melveto.mylibrary.dto

/**
 * A lending library; its id is stored as the user_num of the books lent from it.
 */
data class LibraryDTO(
    var library_id: String? = null,
    var library_name: String? = null
)
