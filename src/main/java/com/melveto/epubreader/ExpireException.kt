package com.melveto.epubreader

/**
 * The licence of a protected file has expired (engine error 21).
 */
class ExpireException(message: String?) : DrmException(message)
