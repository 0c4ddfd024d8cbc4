package com.melveto.util

/**
 * Receives the progress of a long task (a download, a page count).
 */
interface CallbackIndicator {
    /**
     * @param max the total, or -1 when it is not known
     * @param curr the part done so far
     * @return true to go on, false to cancel the task
     */
    fun setIndicator(max: Long, curr: Long): Boolean
}
