package com.melveto.ui

import android.os.AsyncTask
import com.melveto.hyoyeon.job.BookImgDownload
import com.melveto.mylibrary.dto.DownloadDTO

/**
 * Downloads the covers of list off the main thread, reporting to the given ProgressReceive.
 */
class DownloadBookImg(private val list: ArrayList<DownloadDTO>) : AsyncTask<ProgressReceive, Void, Void?>() {
    override fun doInBackground(vararg params: ProgressReceive): Void? {
        BookImgDownload(list).doProcess(params.firstOrNull())
        return null
    }
}
