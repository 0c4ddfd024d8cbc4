/*
 * Prepares stored preferences and local folders before the rest of the app uses them. doProcess
 * gives the device a random UUID key on first run and fills empty download locations with the
 * environment defaults. It then creates the image and bookshelf folders. When no external SD card
 * data directory exists, it resets both download locations to the internal defaults. Every change
 * is saved at once.
 */
package com.melveto.hyoyeon.job

import com.melveto.bookplayer.BookPlayer
import java.io.File
import java.util.UUID

/**
 * 빠른 초기화
 */
@Suppress("unused")
class PreInit {
    val name = "PreInit"

    override fun equals(`object`: Any?): Boolean {
        return name == `object`
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

        @Throws(Exception::class)
        fun doProcess( ) {

            val pref = BookPlayer.getInstance().preference!!

            // Only a missing or empty key is replaced, so the device key stays the same across
            // runs; free-book downloading is turned off at the same moment.
            if (pref.device_key == null || pref.device_key!!.length == 0) {
                pref.device_key = UUID.randomUUID().toString()
                pref.downloadFreeBook = false
                pref.save()
            }

            val env = BookPlayer.getInstance().appEnvironment!!

            if (pref.bookFileDownloadLocation!!.length == 0) {
                pref.bookFileDownloadLocation = env.defaultBookshelfPath
                pref.save()
            }
            if (pref.bookFileDownloadLocationI!!.length == 0) {
                pref.bookFileDownloadLocationI = env.defaultBookshelfPathI
                pref.save()
            }

            // File.mkdir creates only the last path element, so each folder is made only if its
            // parent already exists.
            var newFolder = File(env.defaultBookImgPath!!)
            if (!newFolder.exists()) {
                newFolder.mkdir()
            }
            newFolder = File(env.defaultBookshelfPath!!)
            if (!newFolder.exists()) {
                newFolder.mkdir()
            }

            if (env.extSdCardDataDir != null) {
                newFolder = File(env.sdCardBookshelfPath!!)
                if (!newFolder.exists()) {
                    newFolder.mkdir()
                }
            } else {
                /* SD카드가 없어졌을때 */
                if (pref.bookFileDownloadLocation != env.defaultBookshelfPath) {
                    pref.bookFileDownloadLocation = env.defaultBookshelfPath
                    pref.save()
                }
                if (pref.bookFileDownloadLocationI != env.defaultBookshelfPathI) {
                    pref.bookFileDownloadLocationI = env.defaultBookshelfPathI
                    pref.save()
                }
            }
        }
}
