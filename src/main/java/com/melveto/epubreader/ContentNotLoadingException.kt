package com.melveto.epubreader

/**
 * A book's content could not be loaded.
 */
class ContentNotLoadingException(message: String?) : Exception(message)
