/*
 * Holds one vibration segment, with start and end in milliseconds and a level, and converts
 * between clock-style text times and milliseconds. Equality and hashing both use start, end and
 * level.
 */
package com.melveto.audio

import java.util.Locale

class Vibration {
    var start: Long = 0
    var end: Long = 0
    var level: Int = 0
    /**
     * The text setters parse through parseTime, so blank or malformed text yields 0.
     */
    fun setStart(start: String?) {
        this.start = parseTime(start)
    }

    fun setEnd(end: String?) {
        this.end = parseTime(end)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Vibration) {
            val p = other
            if (start == p.start && end == p.end && level == p.level) return true
        }
        return false
    }

    /**
     * Hashes the same text that toString builds, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        return ("start=" + start + ",end=" + end + ",level=" + level).hashCode()
    }

    override fun toString(): String {
        return "start=" + start + ",end=" + end + ",level=" + level
    }

    companion object {
        /**
         * Accepts h:m:s, m:s or s, each with an optional fraction after a dot counted in 10 ms
         * steps. For example, "01:02:03.45" gives 3723 s and a fraction of 45, which is 3723450
         * ms, and "2:05" gives 125000. Null, blank or non-numeric parts give 0.
         */
        fun parseTime(time: String?): Long {
            if (time == null || time.isBlank()) return 0
            try {
                var i: Int
                val time_split = time.split(":").toTypedArray()
                var tt = 0
                var m = 0
                if (time_split.size == 3) {
                    tt += time_split[0].toInt() * 3600
                    i = 1
                } else {
                    i = 0
                }
                if (time_split.size >= 2) {
                    tt += time_split[i].toInt() * 60
                    i++
                }
                val time_split2 = time_split[i].split(".").toTypedArray()
                val s: Int
                if (time_split2.size > 1) {
                    s = time_split2[0].toInt()
                    m = time_split2[1].toInt()
                } else {
                    s = time_split[i].toInt()
                }
                tt += s
                return (tt * 1000 + m * 10).toLong()
            } catch (e: NumberFormatException) {
                return 0
            }
        }

        /**
         * Formats milliseconds as minutes and seconds, padding minutes to two digits, or three
         * above 99. For example, 125000 gives "02:05" and 6000000 gives "100:00".
         */
        fun makeMinuteTime(t: Long): String {
            val s = t / 1000
            if (s / 60 > 99) return String.format(Locale.KOREAN, "%03d:%02d", s / 60, s % 60)
            return String.format(Locale.KOREAN, "%02d:%02d", s / 60, s % 60)
        }
    }
}
