package com.melveto.epub

/**
 * Title, author and publisher from the OPF metadata of a book.
 */
class PublicationMetaData(
    var title: String? = null,
    var creator: String? = null,
    var publisher: String? = null,
)
