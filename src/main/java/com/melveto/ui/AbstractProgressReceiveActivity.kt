/*
 * Base Activity for screens that show download progress, receiving ProgressReceive callbacks and
 * turning them into UI updates. onCreate must run first, since it creates the Handler, the error
 * list and the view references that every callback uses. Each callback posts its view changes to
 * postHandler, while downloadTitle and exceptionList are updated at once on the calling thread.
 * Errors reach the user through errorStop, which shows a non-cancelable dialog whose confirm
 * button finishes the Activity.
 */
package com.melveto.ui

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.melveto.booklive.R
import com.melveto.bookplayer.DeviceCountException
import com.melveto.bookplayer.databinding.DownloadProgressBinding
import com.melveto.widget.SafeAlertDialog

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.UnsupportedEncodingException

/**
 * ダウンロードを行うActivityの基底クラス
 */
abstract class AbstractProgressReceiveActivity : AppCompatActivity(), ProgressReceive {
    /**
     * Activity描画用Handler
     */
    protected lateinit var postHandler: Handler

    /**
     * 一時エラー格納リスト
     */
    protected lateinit var exceptionList: ArrayList<Throwable>

    /**
     * ViewBinding
     */
    protected lateinit var binding: DownloadProgressBinding

    /**
     * 前の画面を非表示にする用のLayout
     */
    protected lateinit var viewNextLayout: View

    /**
     * 背景
     */
    protected lateinit var background: View

    /**
     * メッセージText
     */
    protected lateinit var progressMessage: TextView

    /**
     * ダウンロードProgressBar Layout
     */
    protected lateinit var downloadLayout: RelativeLayout

    /**
     * キャンセルBtn
     */
    protected lateinit var cancelBtn: Button

    /**
     * ダウンロードタイトル
     */
    protected var downloadTitle : String? = null

    /**
     * onCreateメソッド
     *
     * 初期処理を行う
     *
     * @param savedInstanceState Activity再起動時に前回停止時の情報を保持するBundleオブジェクト
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate, this Handler is bound to the main thread's looper, so every
        // Runnable posted below touches views on the UI thread.
        this.postHandler = Handler()
        this.exceptionList = ArrayList()
        binding = DownloadProgressBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Edge-To-Edge
        ViewCompat.setOnApplyWindowInsetsListener(binding.viewNextLayout) { view, insets ->

            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // The status bar inset supplies only the top value, and the navigation bar inset
            // supplies left, right and bottom; with a 126px navigation bar on the right,
            // navigationBarRight becomes 126 wide and navigationBarLeft 0.
            val systemBars2 = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

            // ステータスバーの高さ取得
            binding.statusBarBackground.let {
                val statusBarParams = it.layoutParams
                statusBarParams.height = systemBars.top
                it.layoutParams = statusBarParams
            }

            // ナビゲーションバーの高さ取得
            binding.navigationBarLeft.let {
                val navigationBarLeftParams = it.layoutParams
                navigationBarLeftParams.width = systemBars2.left
                it.layoutParams = navigationBarLeftParams
            }
            binding.navigationBarRight.let {
                val navigationBarRightParams = it.layoutParams
                navigationBarRightParams.width = systemBars2.right
                it.layoutParams = navigationBarRightParams
            }
            binding.navigationBarBottom.let {
                val navigationBarBottomParams = it.layoutParams
                navigationBarBottomParams.height = systemBars2.bottom
                it.layoutParams = navigationBarBottomParams
            }

            // システムUIの領域を避けるようにPaddingを設定
            view.setPadding(systemBars2.left, systemBars.top, systemBars2.right, systemBars2.bottom)
            // Returning the insets unchanged lets dispatch go on to child views.
            insets
        }

        this.viewNextLayout = binding.viewNextLayout
        this.background = binding.background
        this.progressMessage = binding.progressMessage
        this.downloadLayout = binding.download.downloadLayout
        // The bar starts empty with no percentage text until the first progress call arrives.
        binding.download.progressBar.progress = 0
        binding.download.progressText.text = ""
        this.cancelBtn = binding.download.cancelBtn
        this.cancelBtn.setOnClickListener{
            onClickedCancelBtn()
        }
    }

    /**
     * Subclasses decide what the cancel button does.
     */
    protected abstract fun onClickedCancelBtn()

    protected fun errorStop(msg: String?) {
        postHandler.post {
            val title = getString(R.string.app_error_raise)
            checkActivityRunningAndShowDialog(title, msg)
        }
    }

    protected fun errorStop(title: String, message: String?) {
        postHandler.post {
            checkActivityRunningAndShowDialog(title, message)
        }
    }

    /**
     * The stack trace is written out on the calling thread before posting, and the dialog shows
     * the whole trace as its message; if UTF-8 decoding fails the message stays null and the
     * dialog shows only its title.
     */
    protected fun errorStop(t: Throwable) {
        val os = ByteArrayOutputStream(200)
        t.printStackTrace(PrintStream(os))
        postHandler.post {
            var exceptionMessage: String? = null
            try {
                exceptionMessage = os.toString("utf-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            val title = getString(R.string.app_error_raise)
            checkActivityRunningAndShowDialog(title, exceptionMessage)
        }
    }

    private fun checkActivityRunningAndShowDialog(title: String, message: String?) {
        // The dialog cannot be dismissed by back or an outside tap, so its confirm button, which
        // finishes the Activity, is the way out.
        val builder = SafeAlertDialog(this)
            .setTitle(title)
            .setCancelable(false)
            .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> finish() }

        // 詳細エラー内容表示
        if (message != null) {
            builder.setMessage(message)
        }

        builder.show()
    }

    /**
     * 通知構築開始処理
     */
    override fun notifyStart() {
        // ダウンロードProgressBarのレイアウトを表示
        postHandler.post {
            downloadLayout.visibility = View.VISIBLE
            binding.download.downloadText.text = getString(R.string.download_bookfile_progress)
            binding.download.titleText.text = ""
            // A max of 100 matches the percentage that progress computes.
            binding.download.progressBar.max = 100
        }
    }

    /**
     * ファイルダウンロード開始通知
     *
     * @param title ダウンロードするBookのタイトル
     */
    override fun notifyBegin(title: String?) {
        // The title is stored right away, not inside the post, so raiseException and notifyEnd can
        // read it too.
        downloadTitle = title
        postHandler.post {
            binding.download.titleText.text = downloadTitle
        }
    }

    /**
     * ファイルダウンロードProgress通知
     *
     * @param max ダウンロードファイルの全サイズ
     * @param p 現在ダウンロード済みのサイズ
     */
    override fun progress(max: Long, p: Long) {
        // Float division gives a percentage truncated toward zero: p 512 of max 2048 gives 25.
        // When max is 0, p 0 yields NaN, which becomes 0, and a positive p yields infinity, which
        // becomes Int.MAX_VALUE.
        val progressRate = (p * 100.0f / max).toInt()

        postHandler.post {

            // ProgressBar更新
            binding.download.progressBar.progress = progressRate

            // ProgressBar文言更新
            binding.download.progressText.text = "$progressRate%"
        }
    }

    /**
     * エラー発生通知
     *
     * @param t Exceptionオブジェクト
     * @return true: 処理を続ける false:処理を中止する
     */
    override fun raiseException(t: Throwable) : Boolean {
        // A DeviceCountException replaces every collected error and returns false to stop
        // processing. Any other error is kept alongside the earlier ones and processing goes on.
        return if( t is DeviceCountException ) {
            exceptionList.clear()
            exceptionList.add(t)
            false
        }
        else {
            // With title "Book A" and message "timeout" the stored text is "Book A timeout"; a
            // null title or message appears as "null".
            exceptionList.add(Exception(downloadTitle + " " + t.message))
            true
        }
    }

    /**
     * 処理終了通知
     */
    override fun notifyEnd() {
        postHandler.post {
            // downloadTitle is read when the Runnable runs, so a later notifyBegin before then
            // changes the text shown.
            binding.download.titleText.text = downloadTitle + " " + getString(R.string.finish)
        }
    }

    /**
     * Book Download通知構築終了処理
     */
    override fun notifyStop() {
        postHandler.post {
            // Hides the progress bar layout that notifyStart made visible.
            downloadLayout.visibility = View.GONE
        }
    }

    /**
     * Progress画面にてエラー表示を行う処理
     *
     * @param title エラー画面で使用するタイトル文字列
     */
    protected fun showDownloadErrorMessage(title: String?) {
        postHandler.post {
            val errorTitle =
                getString(R.string.download_fail)
            // The argument named title becomes the dialog message under the download-failure
            // title. errorStop posts again, so the dialog appears one message-loop pass after this
            // Runnable.
            errorStop(errorTitle, title)
        }
    }

    /**
     * The back key does nothing here, leaving the cancel button and the error dialog as the exits
     * this class provides.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 何もしない
    }

}
