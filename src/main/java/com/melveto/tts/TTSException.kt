package com.melveto.tts

/**
 * The read-aloud engine could not start or has no voice for the chosen language.
 */
class TTSException(message: String?) : Exception(message)
