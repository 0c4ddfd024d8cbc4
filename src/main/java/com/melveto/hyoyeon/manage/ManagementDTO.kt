package com.melveto.hyoyeon.manage

/**
 * A queued sync job. system 0 downloads the read info of a book (job_id = download id, sub_id =
 * serial or series id, or 0); system 1 uploads one read-info row (job_id = read_info id, sub_id =
 * download id).
 */
data class ManagementDTO(
    var id: Long = 0L,
    var insert_time: String? = null,
    var will_be_time: String? = null,
    var schedule_mode: Int = 0,
    var system: Int = 0,
    var job_id: Long = 0L,
    var sub_id: Long = 0L,
    var background: Boolean = false,
    var cancel_all_job: Boolean = false,
    var wait_finished: Boolean = false
)
