package com.melveto.audio

/**
 * The vibration track of an audio book: its vibration ranges sorted by start.
 */
class Vib {
    var list: ArrayList<Vibration> = ArrayList()
}
