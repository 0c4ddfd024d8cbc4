/*
 * URL-decodes a query and runs B2CDownService with it off the main thread. On the main thread, it
 * then chooses what to open from the returned book and serial arrays, checking books before
 * serials. A non-free first entry sends the converted list to DownloadActivity. When conversion
 * yields nothing, the first entry with view_yn "Y" goes to the viewer instead. Free entries go to
 * the no-login viewer, and a toast appears when nothing qualifies. After a successful service run,
 * each path clears app.scripting.
 */
package com.melveto.ui

import android.content.Intent
import android.os.AsyncTask

import com.melveto.bookplayer.BookPlayer
import com.melveto.hyoyeon.job.B2CDownService

import java.net.URLDecoder

import org.json.JSONObject

class MelvetoAppDownCbTask(private val activity: BookShelfActivity, private val app: BookShelfActivity.MelvetoApp) :
        AsyncTask<String, Void, B2CDownService>() {

    /**
     * Exceptions are passed to errorAndContinue and become a null result, which onPostExecute
     * ignores.
     */
    override fun doInBackground(vararg args: String): B2CDownService? {
        try {
            // args[0] holds the percent-encoded query, decoded as UTF-8.
            val query = URLDecoder.decode(args[0], "utf-8")
            val downService = B2CDownService(query)
            downService.process()
            return downService
        } catch (e: Throwable) {
            e.printStackTrace()
            activity.errorAndContinue(e)
        }

        return null
    }

    override fun onPostExecute(downService: B2CDownService?) {
        if (downService != null) {
            try {
                val bookNode = downService.bookJSONArray
                var firstNode: JSONObject? = null
                if (bookNode != null && bookNode.length() != 0) {
                    firstNode = bookNode.getJSONObject(0)
                    // A first entry whose user_num is "free" skips the list path and stays as
                    // firstNode for the no-login viewer below.
                    if ("free" != firstNode.get("user_num")) {
                        val bookList = activity.pubMyLibraryBook2Array(bookNode)
                        if (bookList.size > 0) {
                            val intent = Intent(activity, DownloadActivity::class.java)
                            intent.putParcelableArrayListExtra("list", bookList)
                            activity.startActivity(intent)
                            app.scripting = false
                            return
                        } else {
                            // With no downloadable books, firstNode falls back to the first
                            // viewable entry. If no entry has view_yn "Y", it stays null and the
                            // serial result decides.
                            firstNode = null
                            val length = bookNode.length()
                            for (i in 0 until length) {
                                val book = bookNode.optJSONObject(i)
                                if (book.has("view_yn") && "Y" == book.getString("view_yn")) {
                                    firstNode = book
                                    break
                                }
                            }
                        }
                    }
                }

                val serialNode = downService.serialJSONArray
                var firstSerialNode: JSONObject? = null
                if (serialNode != null && serialNode.length() != 0) {
                    firstSerialNode = serialNode.getJSONObject(0)
                    if ("free" != firstSerialNode.get("user_num")) {
                        val serialBookList = activity.putMyLibrarySerial2Array(serialNode)
                        if (serialBookList != null && serialBookList.size > 0) {
                            val intent = Intent(activity, DownloadActivity::class.java)
                            // Unlike the book path, this intent also carries is_serial set to
                            // true.
                            intent.putExtra("is_serial", true)
                            intent.putParcelableArrayListExtra("list", serialBookList)
                            activity.startActivity(intent)
                            app.scripting = false
                            return
                        } else {
                            firstSerialNode = null
                            val length = serialNode.length()
                            for (i in 0 until length) {
                                val book = serialNode.optJSONObject(i)
                                if (book.has("view_yn") && "Y" == book.getString("view_yn")) {
                                    firstSerialNode = book
                                    break
                                }
                            }
                        }
                    }
                }

                // A book entry takes precedence over a serial entry
                if (firstNode == null) {
                    firstNode = firstSerialNode
                }

                // Example: the first book is paid, its list converts to nothing and no book is
                // viewable, so firstNode is null. The first serial entry is free, so it is kept
                // and opened through downloadOpenViewerNologin.
                if (firstNode != null) {
                    if ("free" == firstNode.get("user_num")) {
                        activity.downloadOpenViewerNologin(firstNode)
                    } else {
                        activity.downloadOpenViewer(firstNode)
                    }
                } else {
                    // Reached when neither array yields an entry to open.
                    BookPlayer.showToast(activity.applicationContext, "이미 다운로드가 완료된 도서입니다. 내서재 또는 바로보기를 통해 이용 해 주세요.", 0)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                activity.errorAndContinue(e)
            }

            // Runs after both the open and error paths. The early returns above clear the flag
            // themselves.
            app.scripting = false
        }
    }
}
