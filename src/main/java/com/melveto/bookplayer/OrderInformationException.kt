package com.melveto.bookplayer

/**
 * The store refused a file for an order (its error code is in the message).
 */
class OrderInformationException(message: String?) : Exception(message)
