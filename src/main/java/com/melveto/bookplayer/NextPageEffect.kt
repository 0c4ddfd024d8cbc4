package com.melveto.bookplayer

/**
 * How the viewer turns a page. code is what Preference stores.
 */
enum class NextPageEffect(val code: Int) {
    SPLASH_APPEAR(0),
    SLIDE(1),
    NONE(2);

    companion object {
        /**
         * An unknown code gives SLIDE, the default.
         */
        @JvmStatic
        fun fromCode(code: Int): NextPageEffect {
            return values().firstOrNull { it.code == code } ?: SLIDE
        }
    }
}
