/*
 * Sort direction paired with a query keyword and a numeric code. intOf and stringOf map back and
 * fall back to Asending for any unknown code or text; stringOf matches case-sensitively.
 */
package com.melveto.mylibrary

enum class Asc(private val alias: String, private val code: Int) {
    Asending("asc", 1),
    Descending("desc", 2);

    fun value(): String {
        return alias
    }

    fun code(): Int {
        return code
    }

    override fun toString(): String {
        return this.value()
    }

    companion object {
        fun intOf(s: Int) : Asc {
            return when(s) {
                1-> Asending
                2-> Descending
                else -> Asending
                }

        }

        fun stringOf(s: String) : Asc {
            return when(s) {
                "asc"-> Asending
                "desc"-> Descending
                else -> Asending
            }

        }
    }
}
