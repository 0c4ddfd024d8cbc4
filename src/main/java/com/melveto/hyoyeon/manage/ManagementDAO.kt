package com.melveto.hyoyeon.manage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.dao.BaseDAO

/**
 * The queue of sync jobs (table management of the library database), oldest first.
 */
class ManagementDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "management") {

    fun exists(system: Int, job_id: Long, sub_id: Long): Boolean =
        exists(where().eq("system", system).eq("job_id", job_id).eq("sub_id", sub_id))

    /** Stores the job and gives it its new id. */
    fun insert(dto: ManagementDTO) {
        dto.id = insertRow(dto)
    }

    fun selectList(): ArrayList<ManagementDTO>? = select(ManagementDTO::class.java, where())

    fun delete(id: Long) {
        delete(where().eq("id", id))
    }
}
