package com.melveto.epubreader

/**
 * A protected file could not be opened: no or wrong certificate, licence refused, wrong clock.
 */
open class DrmException(message: String?) : Exception(message)
