/*
 * Numeric service-type codes for books, plus the names used for the rental, subscription and
 * purchase kinds.
 */
package com.melveto.mylibrary

object ServiceType {
    const val B2C_BOOK          = 1
    const val B2C_SERIAL        = 2
    const val B2B_BOOK          = 3
    const val B2C_PREVIEW       = 4
    const val B2C_FREE          = 5
    const val B2C_RENTAL        = 6
    const val B2C_SUBSCRIPTION  = 7
    const val B2C_SERIES        = 8
    const val B2C_PACKAGE       = 9
    const val B2C_RENTAL_10     = 10
    const val B2B_PACKAGE       = 11
    const val USER_BOOK         = 12
    const val NAME_RENTAL = "rental"
    const val NAME_BUY = "buy"
    const val NAME_FREETICKET = "freeticket"
    const val NAME_RENTAL_10 = "rental_10"

    /**
     * Only B2C_RENTAL, B2C_SUBSCRIPTION and B2C_RENTAL_10 get their own names. Every other code,
     * including unknown ones, is reported as buy.
     */
    fun getServiceTypeName(type: Int): String {
        return when(type) {
            B2C_RENTAL -> NAME_RENTAL
            B2C_SUBSCRIPTION -> NAME_FREETICKET
            B2C_RENTAL_10 -> NAME_RENTAL_10
            else -> NAME_BUY
        }
    }
}
