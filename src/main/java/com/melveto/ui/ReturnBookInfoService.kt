/*
 * Requests returnPath through the inherited get on a new thread, printing and dropping any
 * exception, so sendInfo returns immediately.
 */
package com.melveto.ui

import com.melveto.hyoyeon.job.UrlGet

class ReturnBookInfoService(private val returnPath: String) : UrlGet() {

    fun sendInfo() {
        val runnable = Thread {
            try {
                get(returnPath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        runnable.start()
    }
}
