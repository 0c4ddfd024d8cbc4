/*
 * Runs one background worker that drains a queue of read-info sync jobs, each stored through
 * ManagementDAO so pending work outlives the process. Jobs enter from the stored table at start-up
 * or through addManageJob. The worker takes them oldest first, runs a download or upload for each,
 * and deletes the stored row only when that job reports success. The queue, thread and flags are
 * guarded by this object's monitor, and wait/notifyAll wakes the worker when work arrives or it is
 * told to stop.
 */
package com.melveto.hyoyeon.manage

import android.content.Context
import com.melveto.bookplayer.Preference

class ManagementServer(
    ctx: Context?,
    private val pre: Preference?
) : Runnable {
    private val dao: ManagementDAO = ManagementDAO(ctx, null)
    private val list = ArrayList<ManagementDTO>()
    private var thread: Thread? = null
    private var isRunning = false
    private var isContinue = false
    /**
     * The job being run outside the lock; loading skips its id so a reload does not queue it
     * twice.
     */
    private var inFlight: ManagementDTO? = null

    init {
        loading()
        startManagement()
    }


    /**
     * If an old worker is still running after a stop, this waits up to a second and interrupts it
     * before starting a new thread. pre must be non-null, and nothing starts while read-info sync
     * is turned off.
     */
    private fun startManagement() {
        if (isRunning && !isContinue) {
            if (thread != null) {
                try {
                    thread!!.join(1000)
                    thread!!.interrupt()
                } catch (e: InterruptedException) {
                    return
                }
            }
        }
        if (pre!!.isUseSyncReadInfo && !isContinue) {
            isContinue = true
            thread = Thread(this, "management")
            thread!!.start()
        }
    }

    @Synchronized
    fun runManagement() {
        // Reloads only when the queue is empty, so rows left by failed jobs come back without
        // duplicating jobs already queued.
        if (list.isEmpty()) {
            loading()
        }
        startManagement()
        (this as Object).notifyAll()
    }

    @Synchronized
    fun stopManagement() {
        isContinue = false
        (this as Object).notifyAll()
    }

    @Synchronized
    fun addManageJob(dto: ManagementDTO?) {
        if (dto != null) {
            // A job with the same system, job_id and sub_id as a stored one is neither stored nor
            // queued again.
            if (!dao.exists(dto.system, dto.job_id, dto.sub_id)) {
                dao.insert(dto)
                list.add(dto)
            }
        }
        startManagement()
        (this as Object).notifyAll()
    }

    private fun loading() {
        val items = dao.selectList()
        if (items != null) {
            list.addAll(items.filter { it.id != inFlight?.id })
        }
    }

    override fun run() {
        isRunning = true
        var item: ManagementDTO?
        while (isContinue) {
            synchronized(this) {
                // A worker that has been replaced by a newer thread leaves at once.
                if (thread !== Thread.currentThread()) {
                    return
                }
                if (list.isEmpty()) {
                    item = null
                    try {
                        (this as Object).wait()
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        if (thread === Thread.currentThread()) {
                            isContinue = false
                        }
                        return
                    }
                } else {
                    item = list.removeAt(0)
                    inFlight = item
                }
            }
            // The job runs outside the lock so callers can queue more meanwhile; a failed job, or
            // one with an unknown system value, keeps its stored row and returns on a later
            // reload.
            if (item != null) {
                // system 0 downloads read info, 1 uploads it
                when (item!!.system) {
                    0 -> {
                        val readInfo = DownloadReadInfo(item!!.job_id, item!!.sub_id)
                        readInfo.process()
                        if (readInfo.isSuccess) {
                            dao.delete(item!!.id)
                        }
                    }
                    1 -> {
                        val upReadInfo = UploadReadInfo(item!!.job_id, item!!.sub_id)
                        upReadInfo.process()
                        if (upReadInfo.isSuccess) {
                            dao.delete(item!!.id)
                        }
                    }
                }
                synchronized(this) {
                    inFlight = null
                }
            }
        }
        isRunning = false
    }
}
