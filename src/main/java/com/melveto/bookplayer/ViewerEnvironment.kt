package com.melveto.bookplayer

/**
 * Highlight pen colours (ARGB). The values are the ones the read-info sync maps to the server's
 * pen_color codes 0..4, so they must not change.
 */
object ViewerEnvironment {
    const val HIGHLIGHT_COLOR_YELLOW = 0x47FFFF00
    const val HIGHLIGHT_COLOR_RED = 0x47EE1C24
    const val HIGHLIGHT_COLOR_GREEN = 0x657CC576
    const val HIGHLIGHT_COLOR_BLUE = 0x650072BC
    const val HIGHLIGHT_COLOR_UNDERLINE = 0x65662D91
}
