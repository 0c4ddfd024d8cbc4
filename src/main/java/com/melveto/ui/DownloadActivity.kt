/*
 * Shows download progress for the books or serial items passed in the launching intent, then opens
 * the viewer for the first item marked for viewing. onCreate hands the list to BookFileDownload;
 * when that call returns false, checkViewYn runs at once, and otherwise it waits for notifyStop.
 * notifyStop turns any collected exceptions into a device-limit dialog or an error message. The
 * cancel button sets a flag so that a later notifyStop does not open the viewer.
 */
package com.melveto.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.MelvetoURLUtil
import com.melveto.bookplayer.DeviceCountException
import com.melveto.bookplayer.Preference
import com.melveto.hyoyeon.job.BookFileDownload
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.ui.control.ListItemParcelable
import com.melveto.widget.SafeAlertDialog

import java.util.ArrayList

/**
 * 도서를 다운로드 받으면서 화면에 다운로드 진행 상황을 표현하기 위한 Activity
 * 
 */
class DownloadActivity : AbstractProgressReceiveActivity() {
    /**
     * Downloader for this screen; onCreate creates it, and the cancel button shuts it down.
     */
    private lateinit var bfd: BookFileDownload
    /**
     * Only one of books and serials is filled from the intent; the other stays an empty list,
     * which tells checkViewYn which branch to take.
     */
    private var books: ArrayList<ListItemParcelable>? = null
    private var serials: ArrayList<SerialSplitDTO>? = null
    private var cancelDownload: Boolean = false
    /**
     * Result of the addDownload call; when false, checkViewYn runs straight from onCreate and
     * shows the already-downloaded toast for items not marked for viewing.
     */
    private var existDownload: Boolean = false
    private lateinit var pref: Preference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pref = BookPlayer.getInstance().preference!!

        bfd = BookFileDownload(this)

        books = java.util.ArrayList()
        serials = java.util.ArrayList()

        if (intent != null) {
            // The "is_serial" flag decides whether the "list" extra is read as SerialSplitDTO or
            // ListItemParcelable items.
            val isSerial = intent.getBooleanExtra("is_serial", false)

            if (isSerial) {
                serials = intent.getParcelableArrayListExtra<SerialSplitDTO>("list")
                existDownload = bfd.addDownloadSerial(serials!!)
            } else {
                books = intent.getParcelableArrayListExtra<ListItemParcelable>("list")
                existDownload = bfd.addDownloadGeneric(books!!)
            }

            if (!existDownload)
                checkViewYn()
        }
    }

    override fun onClickedCancelBtn() {
        cancelDownload = true
        bfd.shutdown()
        finish()
    }

    override fun notifyStop() {
        super.notifyStop()

        // Only the first exception is checked for DeviceCountException; in the other case every
        // message is joined, so messages "A" and "B" give "A\nB". The list is cleared and the
        // method returns without opening the viewer.
        if (exceptionList.isNotEmpty()) {
            val exception = exceptionList[0]
            if (exception is DeviceCountException) {
                moveMyDeviceManagePage(
                    exception.message,
                    exception.memberNum(),
                    exception.userId()
                )
            } else {
                var sb = exception.message
                for (count in 1 until exceptionList.size) {
                    sb += "\n" + exceptionList[count].message
                }
                showDownloadErrorMessage(sb)
            }
            exceptionList.clear()
            return
        }

        // A cancelled download finishes from onClickedCancelBtn, so navigation is skipped here.
        if (!cancelDownload) {
            checkViewYn()
        }
    }

    private fun checkViewYn() {
        val mlm = BookPlayer.getInstance().myLibraryManager!!

        var bis: DownloadDTO?
        var series: SeriesDTO?

        val it = Intent(this@DownloadActivity, ViewNextBookActivity::class.java)

        if (books != null && !books!!.isEmpty()) {
            for (li in books!!) {
                var message = ""
                // A series item gets its book from the library manager by download_id, while a
                // plain DownloadDTO is passed as the book itself.
                if (li is SeriesDTO) {
                    series = li
                    if (series.isView) {
                        bis = mlm.getBook(series.download_id)
                        it.putExtra("book", bis)
                        it.putExtra("series", series)
                        break
                    } else {
                        if (!existDownload) {
                            message = "이미 다운로드가 완료된 도서입니다. 내서재 또는 바로보기를 통해 이용 해 주세요."
                        }
                    }
                    if (!message.isEmpty()) {
                        BookPlayer.showToast(this@DownloadActivity, message, Toast.LENGTH_SHORT)
                    }
                    // finish() does not leave the loop, so later items are still checked and may
                    // still start the viewer below.
                    finish()
                } else {
                    bis = li as DownloadDTO
                    if (bis.isView) {
                        it.putExtra("book", li)
                        break
                    } else {
                        if (!existDownload) {
                            message = "이미 다운로드가 완료된 도서입니다. 내서재 또는 바로보기를 통해 이용 해 주세요."
                        }
                    }
                    if (!message.isEmpty()) {
                        BookPlayer.showToast(this@DownloadActivity, message, Toast.LENGTH_SHORT)
                    }
                    finish()
                }
            }
        } else if (serials != null && !serials!!.isEmpty()) {
            for (ssd in serials!!) {
                var message = ""
                if (ssd.isView) {
                    bis = mlm.getBook(ssd.download_id)
                    it.putExtra("book", bis)
                    it.putExtra("serial", ssd)
                    // The serial branch also sets loadContentState before the common step below
                    // sets it to 0 again.
                    it.putExtra("loadContentState", 0)
                    break
                } else {
                    if (!existDownload) {
                        message = "이미 다운로드가 완료된 도서입니다. 내서재 또는 바로보기를 통해 이용 해 주세요."
                    }
                }
                if (!message.isEmpty()) {
                    BookPlayer.showToast(this@DownloadActivity, message, Toast.LENGTH_SHORT)
                }
                finish()
            }
        } else {
            finish()
        }

        // Reached only after a break put extras on the intent; the viewer always gets
        // loadContentState 0.
        if (it.extras != null) {
            it.putExtra("loadContentState", 0)
            startActivity(it)
            finish()
        }
    }

    /**
     * DeviceCountException 발생시 이동시키는 페이지
     */
    private fun moveMyDeviceManagePage(message: String?, member_num: String?, user_id: String?) {
        val activity = this@DownloadActivity

        // The dialog is built inside a Runnable on postHandler rather than directly in this
        // method.
        postHandler.post(Runnable {
            // A stored member number that differs from the exception's, after
            // MelvetoURLUtil.memberNumBrace formatting, means another login; only a notice is
            // shown and the screen closes.
            if (pref.getMemberNum() != MelvetoURLUtil.memberNumBrace(member_num!!)) {
                val dialog = SafeAlertDialog(activity)
                dialog.setTitle("로그인 불일치")
                    .setMessage(
                        getString(
                            R.string.user_id_missmatched_use_correct_login_id,
                            user_id
                        )
                    )
                    .setPositiveButton(
                        "확인"
                    ) { dialog, which ->
                        dialog.dismiss()
                        finish()
                    }
                dialog.show()
                return@Runnable
            }

            val dialog = SafeAlertDialog(activity)
            dialog.setTitle("이용 단말기 대수 초과")
                .setMessage(message)
                .setPositiveButton("기기관리 이동"
                ) { dialog, which ->
                    val myDeviceManageIntent = Intent(activity, MyDeviceManageActivity::class.java)
                    var tempUrl: String? = MelvetoURLUtil.appendMemberNum("https://www.melveto.com/mRoute.asp?page_type=device")
                    // The device key is sent with its hyphens removed, after the member number has
                    // been appended to the page address.
                    tempUrl = MelvetoURLUtil.appendParameter(tempUrl, "device_key", pref.getDevice_key()!!.replace("-", ""))
                    myDeviceManageIntent.putExtra("url", tempUrl)
                    activity.startActivity(myDeviceManageIntent)
                    finish()
                }
                .setNegativeButton("취소"
                ) { dialog, which ->
                    dialog.dismiss()
                    finish()
                }
            dialog.show()
        })
    }

    private fun downloadBookImg(list: java.util.ArrayList<DownloadDTO>) {
        DownloadBookImg(list).execute(this)
    }
}
