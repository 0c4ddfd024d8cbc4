/*
 * Shows a server-hosted device management page in a WebView and lets that page talk to the app.
 * The page address comes from the "url" extra and goes through AppEnvironment.serverUrl. Every
 * later link is rewritten the same way and loaded in this same view. A progress bar follows each
 * page load. JavaScript alert and confirm calls become native dialogs. A bridge object named
 * "melvetoApp" gives the page app details, the serial number and device key, and a way to store
 * login session values in Preference. The page can close the activity with window.close() or with
 * setMelvetoSession and closeYN set to true.
 */
package com.melveto.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.melveto.bookplayer.AppEnvironment
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityMydeviceManageBinding
import com.melveto.hyoyeon.job.SSLCertificateUtil
import com.melveto.widget.SafeAlertDialog
import java.security.cert.Certificate

class MyDeviceManageActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMydeviceManageBinding
    private lateinit var pref: Preference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMydeviceManageBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        // The !! throws if BookPlayer has no preference yet. pref must be set here, before the
        // page loads, because the bridge's setMelvetoSession writes to it.
        pref = BookPlayer.instance.preference!!

        // The bar stays hidden until onPageStarted shows it.
        binding.progressBar1.visibility = View.INVISIBLE

        binding.backBtn.setOnClickListener(View.OnClickListener { finish() })

        initWebView()

        // With no "url" extra nothing is loaded, and the WebView stays blank.
        val url = intent.getStringExtra("url")
        if (url != null){
            binding.webView.loadUrl(AppEnvironment.serverUrl(url))
        }

    }

    /**
     * Back always closes the activity and never steps back through the WebView's page history.
     */
    override fun onBackPressed() {
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {

        binding.webView.visibility = View.VISIBLE
        binding.webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        //        native function 연결. (javascript 으로 native의 함수 실행.) // melvetoApp 내부 브릿지 함수 사용.
        binding.webView.addJavascriptInterface(MelvetoApp(), "melvetoApp")

        binding.webView.requestFocus(View.FOCUS_DOWN)

        val mWebView = binding.webView


        // A tap on the WebView gives it focus, so the page's inputs receive key events. Returning
        // false lets the WebView still handle the touch normally.
        mWebView.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> if (!v.hasFocus()) {
                    v.requestFocus()
                }
            }
            false
        }

        val settings = binding.webView.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.useWideViewPort = true
        settings.setSupportMultipleWindows(false) // window open 시 현재 웹뷰에서 연다.
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true

        mWebView.webViewClient = MyWebViewClient()

        setWebChromeClient()
    }

    private fun setWebChromeClient() {
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String?,
                result: JsResult
            ): Boolean {
                // An alert whose message is null, the text "null", or "[error]\n\n" is cancelled
                // silently, so the page script goes on without a dialog. Returning true tells the
                // WebView the app has handled the alert.
                if (message == null || "null" == message || "[error]\n\n" == message) {
                    result.cancel()
                    return true
                }
                // The dialog can't be cancelled, so the script stays blocked until OK calls
                // result.confirm().
                SafeAlertDialog(view.context)
                                .setTitle("내용")
                                .setMessage(message)
                                .setPositiveButton(
                                android.R.string.ok
                            ) { dialog, which -> result.confirm() }
                                .setCancelable(false)
                                .create()
                                .show()

                return true
            }

            override fun onJsConfirm(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                // OK resolves the page's confirm() to true and Cancel resolves it to false.
                // Because the dialog can't be cancelled, one of the two buttons always settles the
                // result.
                SafeAlertDialog(view.context)
                        .setTitle("확인")
                        .setMessage(message)
                        .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which -> result.confirm() }
                        .setNegativeButton(
                        android.R.string.cancel
                    ) { dialog, which -> result.cancel() }
                        .setCancelable(false)
                        .create()
                        .show()

                return true
            }

            // window.close() in the page ends the whole activity, not just the view.
            override fun onCloseWindow(window: WebView) {
                // 닫기 처리
                finish()
            }
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        /**
         * Any URL other than about:blank is passed through serverUrl and loaded in this view.
         * Returning true stops the WebView from loading the original URL itself. For example, a
         * link to X becomes loadUrl(serverUrl(X)). For about:blank, returning false lets the
         * WebView load it directly.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return if ("about:blank" == url) false
            else {
                binding.webView.loadUrl(AppEnvironment.serverUrl(url))
                true
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            binding.progressBar1.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            binding.progressBar1.visibility = View.INVISIBLE
        }

        /**
         * The error's certificate is converted and compared with the pinned server certificate. If
         * they match, the load goes on. Otherwise the default WebViewClient handling runs, which
         * cancels the load.
         */
        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            val sslCertificate: SslCertificate? = error?.certificate
            val x509Certificate: Certificate? =
                SSLCertificateUtil.convertSSLCertificateToCertificate(sslCertificate)
            val isSameCert: Boolean =
                SSLCertificateUtil.isPinnedServerCertificate(this@MyDeviceManageActivity, x509Certificate)
            if (isSameCert) { //메인 서버의 인증서입니다. 통과
                handler?.proceed()
            } else {
                super.onReceivedSslError(view, handler, error)
            }
        }
    }

    private inner class MelvetoApp {
        private var scripting = false


        //몇가지 기초 항목 정보 전달.
        @JavascriptInterface
        fun getOs(): String {
            return "android"
        }

        @JavascriptInterface
        fun getDeveloper(): String {
            return "booklive"
        }

        @JavascriptInterface
        fun getVersion(): String {
            return "3.0.31"
        }

        @JavascriptInterface
        fun getVersionInt(): String {
            return "30031"
        }

        @JavascriptInterface
        fun getSerial_num(): String {
            // A missing serial number is returned as "" so the page always gets a string.
            val value = BookPlayer.instance.preference!!.serial_num
            return value ?: ""
        }

        @JavascriptInterface
        fun setSerial_num(serial_num: String) {
            // The new value is saved at once, so it persists even if the page closes right away.
            BookPlayer.instance.preference!!.serial_num = serial_num
            BookPlayer.instance.preference!!.save()
        }

        @JavascriptInterface
        fun getDevicekey(): String {
            val value = BookPlayer.instance.preference!!.device_key
            // Every hyphen is removed. For example, "ab-12-cd" becomes "ab12cd", and null becomes
            // "".
            return if (value != null) Regex("-").replace(value, "") else ""
        }

        @JavascriptInterface
        fun setMelvetoSession(
            id: String?,
            memberNum: String?,
            closeYN: Boolean
        ) {
            // A null or empty id or memberNum leaves the stored value unchanged. The save and the
            // device registration still run in every case, registration after the save.
            if (id != null && id.isNotEmpty()) {
                pref.loginId = id
            }
            if (memberNum != null && memberNum.isNotEmpty()) {
                pref.memberNum = memberNum
            }
            pref.save()
            BookPlayer.registerMelvetoMemberDeviceInfo()
            if (closeYN) onCloseLoginPage() // webView 닫기.
        }


        fun onCloseLoginPage() {
            finish()
        }
    }
}
